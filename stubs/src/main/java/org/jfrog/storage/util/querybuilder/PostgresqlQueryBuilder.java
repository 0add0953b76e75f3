package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's PostgreSQL query builder: LIMIT m OFFSET n.
public class PostgresqlQueryBuilder extends BaseQueryBuilder {

    @Override
    protected void appendPaging(StringBuilder sql, boolean ordered, Long offset, Long limit) {
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
    }
}
