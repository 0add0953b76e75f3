/*
 * Turns one V3 bundle's manifest into artifact records and marks the bundle as schema V4. It
 * builds a version context from the record, derives the manifest file path from that context, and
 * asks the migration service for the signed envelope at that path. Only when an envelope comes
 * back does it parse the manifest, create the artifact records for the bundle id, and update the
 * schema column through the JDBC helper. Both writes happen inside one call that is annotated to
 * start a new transaction, so they are committed together or not at all.
 */
package com.jalrenor.bh.migration.migrator.bundle.item;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleArtifactsMigrationTx {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleMigrationService bundleMigrationService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    /**
     * Migrate single Release Bundle
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrateBundleArtifacts(@NonNull BundleRecord bundle) throws BundleException {
        BundleVersionBaseContext ctx = BundleMigrationUtils.buildBundleVersionCtx(bundle);
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);

        // skip artifact creation if bundle manifest file isn't found
        bundleMigrationService.getOrSkipBundleEvidence(repoPath, bundle, BundleSchema.V4)
                .ifPresent(envelopeV3 -> createBundleArtifactRecords(bundle, envelopeV3));
    }

    private void createBundleArtifactRecords(@NonNull BundleRecord bundle, @NonNull Envelope envelopeV3) {
        BundleManifest manifest = BundleEnvelopeUtils.parseBundleManifest(envelopeV3);
        bundleArtifactRecordService.createBundleArtifactRecords(bundle.getBundleId(), manifest);
        // The schema is raised only after the artifact records are created, so a bundle reaches V4
        // only once its artifacts exist, and V4 is what the path and name migration selects on.
        BundleMigrationUtils.updateBundleRecordSchema(bridgeToArtifactory.getJdbcHelper(), BundleSchema.V4, bundle.getBundleId());
    }
}
