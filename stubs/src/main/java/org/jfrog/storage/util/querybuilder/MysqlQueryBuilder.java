package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's MySQL/MariaDB query builder: LIMIT m OFFSET n (OFFSET needs a LIMIT there).
public class MysqlQueryBuilder extends BaseQueryBuilder {

    @Override
    protected void appendPaging(StringBuilder sql, boolean ordered, Long offset, Long limit) {
        if (limit != null || offset != null) {
            sql.append(" LIMIT ").append(limit != null ? limit.toString() : "18446744073709551615");
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
    }
}
