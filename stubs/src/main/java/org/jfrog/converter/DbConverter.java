package org.jfrog.converter;

import java.sql.SQLException;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

// Stand-in for the maker's DbConverter: applies one schema change to the database behind a JdbcHelper.
public interface DbConverter {

    String description();

    void convert(JdbcHelper jdbcHelper, DbType dbType) throws SQLException;
}
