package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's BaseQueryBuilder: appends ORDER BY and the dialect's paging, with literal offset/limit
// (null means none). The default paging is SQL:2008 OFFSET/FETCH (Derby, Oracle, SQL Server).
public abstract class BaseQueryBuilder {

    public String build(String baseSql, String orderBy, Number offset, Number limit) {
        StringBuilder sql = new StringBuilder(baseSql.stripTrailing());
        boolean ordered = orderBy != null && !orderBy.isBlank();
        if (ordered) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        appendPaging(sql, ordered, offset == null ? null : offset.longValue(), limit == null ? null : limit.longValue());
        return sql.toString();
    }

    protected void appendPaging(StringBuilder sql, boolean ordered, Long offset, Long limit) {
        if (offset != null) {
            sql.append(" OFFSET ").append(offset).append(" ROWS");
        }
        if (limit != null) {
            sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
        }
    }
}
