package org.jfrog.storage.util.querybuilder;

// Stand-in for the maker's Derby query builder: OFFSET n ROWS FETCH NEXT m ROWS ONLY.
public class DerbyQueryBuilder extends BaseQueryBuilder {
}
