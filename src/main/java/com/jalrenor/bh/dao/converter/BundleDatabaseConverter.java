/*
 * Runs the release bundle schema converters against the host database, in the order
 * BundleDatabaseVersions returns them for sequential synchronous execution. convert first checks
 * the lifecycle flag from the system config service and returns without touching the database when
 * it is off. Otherwise it takes the JDBC helper and the database type from the bridge once and
 * passes both to each converter in turn.
 */
package com.jalrenor.bh.dao.converter;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.service.BundleSysConfigService;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbVersion;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import static org.jfrog.converter.model.ConverterExecutionType.SEQ_SYNC;

/**
 * Brings the host's database to the schema of {@link BundleDatabaseVersions}, running its converters in order.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleDatabaseConverter {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleSysConfigService bundleSysConfigService;

    public void convert() throws BundleException {
        if (!bundleSysConfigService.isLifecycleEnabled()) {
            log.info("Lifecycle is disabled, skipping the Release Bundles database conversion");
            return;
        }
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        DbType databaseType = bridgeToArtifactory.getDatabaseType();
        // The first SQLException ends the loop, so no version after a failed one is run.
        for (DbVersion version : BundleDatabaseVersions.getByTypes(SEQ_SYNC)) {
            try {
                version.converter().convert(jdbcHelper, databaseType);
            } catch (SQLException e) {
                // The failure is rethrown as an internal server error that names the version and
                // its description, with the SQL exception as the cause.
                throw BundleExceptionFactory.buildInternalServerException(e,
                        "Failed to convert the Release Bundles database to version %s (%s)",
                        version.version(), version.description());
            }
        }
    }
}
