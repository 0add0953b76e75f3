package com.jalrenor.bh.migration.migrator.audit;

import com.google.common.collect.Lists;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.model.BundleRecordDeprecated;
import com.jalrenor.bh.migration.model.BundleStatusDeprecated;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.JdbcHelper;

@Slf4j
public class BundleAuditMigration extends BundleMigration {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAuditMigrationTx bundleAuditMigrationTx;

    public BundleAuditMigration(@NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
                                @NonNull BundleAuditMigrationTx bundleAuditMigrationTx,
                                @NonNull BundleMigrationConfig bundleMigrationConfig) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundleAuditMigrationTx = bundleAuditMigrationTx;
    }

    @Override
    public void migrate() {
        // Any BundleException from the select or from a single bundle is rewrapped as an internal
        // server exception. The first failing bundle stops the rest.
        try {
            List<BundleRecordDeprecated> bundleRecordForAuditing = selectBundlesVersionsRecordsForAuditing();
            bundleRecordForAuditing.forEach(bundleAuditMigrationTx::migrate);
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle audit migration");
        }
    }

    /**
     * Retrieves Release Bundle versions by querying the database for existing versions that do not have auditing records
     * and mapping them to BundleRecordDeprecated objects.
     *
     * @return a List containing all Release Bundle versions in the database that do not already have audit records
     * @throws BundleException if an error occurs while querying the database
     */
    @NonNull
    private List<BundleRecordDeprecated> selectBundlesVersionsRecordsForAuditing() throws BundleException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        List<BundleRecordDeprecated> bundleVersions = Lists.newLinkedList();
        // This is an anti-join. Only audit rows of subject type 0 are joined, and bundles with no
        // match are kept. A bundle that has audit rows of other subject types only is still
        // selected. Each bundle yields at most one row.
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT rb.* \n" +
                        "FROM release_bundle rb \n" +
                        "LEFT JOIN release_bundle_audit rba ON rb.bundle_id = rba.release_bundle_id AND rba.subject_type = 0 \n" +
                        "WHERE rba.release_bundle_id IS NULL\n")) {
            // All rows are mapped before any migration starts, so the result set is closed before
            // the Tx bean writes audit rows.
            while (rs.next()) {
                bundleVersions.add(mapBundleRecord(rs));
            }
        }
        catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve Release Bundle versions for initiating auditing migration.");
        }
        return bundleVersions;
    }

    /**
     * Maps {@link ResultSet} row to {@link BundleRecordDeprecated} object.
     * Note: does not pull the members data.
     *
     * @param rs The ResultSet containing the bundle data.
     * @return A BundleRecordDeprecated object with the bundle data.
     * @throws SQLException If there is an error reading the ResultSet.
     */
    @NonNull
    public static BundleRecordDeprecated mapBundleRecord(@NonNull ResultSet rs) throws SQLException {
        return BundleRecordDeprecated.builder()
                .bundleId(rs.getLong("bundle_id"))
                .bundleRepo(rs.getString("bundle_repository"))
                .bundleName(rs.getString("bundle_name"))
                .bundleVersion(rs.getString("bundle_version"))
                .serviceId(rs.getString("bundle_service_id"))
                .status(mapBundleStatus(rs))
                .xrayTriggeringStatus(BundleXrayTriggeringStatus.byOrdinal(rs.getInt("xray_triggering_status")))
                .createdBy(rs.getString("bundle_created_by"))
                .createdAt(rs.getLong("bundle_created"))
                .schema(BundleSchema.byOrdinal(rs.getInt("bundle_schema")))
                .build();
    }

    @NonNull
    private static  BundleStatusDeprecated mapBundleStatus(@NonNull ResultSet rs) throws SQLException {
        return BundleStatusDeprecated.byOrdinal(rs.getInt("bundle_status"));
    }
}
