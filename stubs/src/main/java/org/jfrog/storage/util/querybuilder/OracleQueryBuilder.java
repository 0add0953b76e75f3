package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's Oracle query builder: OFFSET n ROWS FETCH NEXT m ROWS ONLY (Oracle 12c and later).
public class OracleQueryBuilder extends BaseQueryBuilder {
}
