/*
 * Returns a new SQL query builder for the database dialect that the injected bridge reports. The
 * database type is read on every call rather than cached at construction, so each call maps the
 * current type to its own builder instance.
 */
package com.jalrenor.bh.dao.query;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.DbType;
import org.jfrog.storage.util.querybuilder.BaseQueryBuilder;
import org.jfrog.storage.util.querybuilder.DerbyQueryBuilder;
import org.jfrog.storage.util.querybuilder.MysqlQueryBuilder;
import org.jfrog.storage.util.querybuilder.OracleQueryBuilder;
import org.jfrog.storage.util.querybuilder.PostgresqlQueryBuilder;
import org.jfrog.storage.util.querybuilder.SqlServerQueryBuilder;

@RequiredArgsConstructor
public class BundleQueryFactory {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @NonNull
    public BaseQueryBuilder createSqlBuilder() {
        BaseQueryBuilder queryBuilder;
        DbType databaseType = bridgeToArtifactory.getDatabaseType();
        // A null database type would make this switch throw NullPointerException.
        queryBuilder = switch (databaseType) {
            case ORACLE -> new OracleQueryBuilder();
            case MSSQL -> new SqlServerQueryBuilder();
            case POSTGRESQL -> new PostgresqlQueryBuilder();
            // MySQL and MariaDB share one builder.
            case MYSQL, MARIADB -> new MysqlQueryBuilder();
            // Any other type, Derby included, gets the Derby builder.
            default -> new DerbyQueryBuilder();
        };
        return queryBuilder;
    }
}
