package com.jalrenor.bh.support;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.Driver;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * Fresh PostgreSQL databases for tests. The server is reached through an existing database, by default
 * jdbc:postgresql://127.0.0.1:5432/bh as bh/bh (a superuser); system properties bh.test.db.url, bh.test.db.user,
 * bh.test.db.password or the variables BH_TEST_DB_URL, BH_TEST_DB_USER, BH_TEST_DB_PASSWORD override them.
 */
public final class TestDatabase {
    /**
     * Read once when the class loads.
     */
    private static final String URL = setting("bh.test.db.url", "jdbc:postgresql://127.0.0.1:5432/bh");
    private static final String USER = setting("bh.test.db.user", "bh");
    private static final String PASSWORD = setting("bh.test.db.password", "bh");

    private TestDatabase() {
    }

    /** Drops the database of that name (lower case letters, digits, '_') if it exists, creates it, and opens it. */
    public static DataSource create(String databaseName) {
        // The name is spliced into SQL unquoted. Lower case letters, digits and '_' are the
        // characters PostgreSQL keeps unchanged in unquoted identifiers.
        if (!databaseName.matches("[a-z_][a-z0-9_]*")) {
            throw new IllegalArgumentException("Not a plain database name: " + databaseName);
        }
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD);
             Statement stmt = con.createStatement()) {
            // Issued from the database in URL, since PostgreSQL can't drop the one it is connected
            // to. FORCE ends sessions still open on it.
            stmt.execute("DROP DATABASE IF EXISTS " + databaseName + " WITH (FORCE)");
            stmt.execute("CREATE DATABASE " + databaseName);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the test database " + databaseName + " via " + URL, e);
        }
        // A SimpleDriverDataSource opens a new connection on each request; there is no pool.
        return new SimpleDriverDataSource(new Driver(), url(databaseName), USER, PASSWORD);
    }

    /** The JDBC URL of the database of that name: same server and options, the path's last segment replaced. */
    public static String url(String databaseName) {
        return URL.replaceFirst("^(jdbc:postgresql://[^/?]*/)[^?]*", "$1" + databaseName);
    }

    static String user() {
        return USER;
    }

    static String password() {
        return PASSWORD;
    }

    private static String setting(String property, String defaultValue) {
        // bh.test.db.url becomes BH_TEST_DB_URL. A system property beats the variable, and a blank
        // variable counts as unset.
        String env = System.getenv(property.toUpperCase().replace('.', '_'));
        return System.getProperty(property, env != null && !env.isBlank() ? env : defaultValue);
    }
}
