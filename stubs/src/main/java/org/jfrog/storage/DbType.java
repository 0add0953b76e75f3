package org.jfrog.storage;

// Stand-in for the maker's DbType: the database kinds the host may run on.
public enum DbType {
    DERBY, MYSQL, MARIADB, ORACLE, MSSQL, POSTGRESQL
}
