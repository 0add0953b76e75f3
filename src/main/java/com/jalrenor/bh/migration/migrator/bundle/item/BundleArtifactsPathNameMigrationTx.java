/*
 * For one bundle, reads every release_bundle_item row with its id, splits each stored
 * repository_path into a path part and a name part with BundlePathUtils, writes them back into
 * artifact_path and artifact_name, and then sets the bundle's schema to V5. Every read and write
 * goes through the JDBC helper from the bridge and runs inside one call annotated to start a new
 * transaction. SQL failures are routed through interceptSqlException with a formatted message that
 * names the bundle or artifact.
 */
package com.jalrenor.bh.migration.migrator.bundle.item;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.BundleDatabaseExceptionUtils;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.util.BundlePathUtils;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
@Slf4j
public class BundleArtifactsPathNameMigrationTx {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Migrate single Release Bundle
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrateBundleArtifactsPathAndName(@NonNull BundleRecord bundle) throws BundleException {
        // All rows are loaded into a list first, so the select's result set is closed before the
        // update statements run on the same helper.
        List<BundleArtifactPath> artifactPaths = getBundleArtifactPaths(bundle.getBundleId());
        artifactPaths.forEach(this::updateBundleArtifactPathAndName);
        // The schema is raised even when the bundle has no item rows, because an empty list simply
        // skips the updates.
        BundleMigrationUtils.updateBundleRecordSchema(bridgeToArtifactory.getJdbcHelper(), BundleSchema.V5, bundle.getBundleId());
    }

    @NonNull
    private List<BundleArtifactPath> getBundleArtifactPaths(long bundleId) {
        return BundleDatabaseExceptionUtils.interceptSqlException(() -> {
            List<BundleArtifactPath> artifactPaths = new LinkedList<>();

            // The bundle id fills the single placeholder, and try-with-resources closes the result
            // set when the loop ends or a read fails.
            try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                    SELECT bundle_artifact_id, repository_path
                    FROM release_bundle_item
                    WHERE bundle_id = ?
                    """,
                    bundleId)) {
                while (rs.next()) {
                    artifactPaths.add(new BundleArtifactPath(rs.getLong("bundle_artifact_id"),
                            rs.getString("repository_path")));
                }
            }

            return artifactPaths;
        }, "Failed to select RB artifact records for bundleId: %d", bundleId);
    }

    private void updateBundleArtifactPathAndName(@NonNull BundleArtifactPath artifactPath) {
        // Both parts come from the same full stored path, and the repository_path column itself is
        // left unchanged by the update.
        String path = BundlePathUtils.splitPathFromName(artifactPath.pathAndName);
        String name = BundlePathUtils.splitNameFromPath(artifactPath.pathAndName);

        BundleDatabaseExceptionUtils.interceptSqlException(() ->
                bridgeToArtifactory.getJdbcHelper().executeUpdate("""
                        UPDATE release_bundle_item
                        SET artifact_path = ?, artifact_name = ?
                        WHERE bundle_artifact_id = ?
                        """,
                        path,
                        name,
                        artifactPath.artifactId
                ),
                "Failed to update RB artifact record, artifactId: %d, path/name: %s", artifactPath.artifactId, artifactPath.pathAndName);
    }

    /**
     * Pairs an item row's id with its unsplit stored path, carrying both from the select to the
     * per-row update.
     */
    private record BundleArtifactPath(long artifactId, String pathAndName) {
    }
}
