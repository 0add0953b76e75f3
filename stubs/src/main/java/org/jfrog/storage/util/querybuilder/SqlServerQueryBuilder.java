package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's SQL Server query builder: OFFSET/FETCH, which SQL Server allows only after an ORDER BY.
public class SqlServerQueryBuilder extends BaseQueryBuilder {

    @Override
    protected void appendPaging(StringBuilder sql, boolean ordered, Long offset, Long limit) {
        if (offset == null && limit == null) {
            return;
        }
        if (!ordered) {
            sql.append(" ORDER BY (SELECT NULL)");
        }
        super.appendPaging(sql, true, offset == null ? 0L : offset, limit);
    }
}
