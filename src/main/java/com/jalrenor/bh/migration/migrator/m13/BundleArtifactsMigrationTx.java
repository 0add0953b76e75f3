/*
 * Builds artifact records for a bundle version from its stored manifest, then marks the bundle as
 * schema V4. migrate derives the version context and manifest file path from the record and asks
 * the migration service for the manifest envelope. Only when an envelope comes back does it parse
 * it, create the artifact records under the bundle id and update the schema; otherwise the bundle
 * stays at its current schema.
 */
package com.jalrenor.bh.migration.migrator.m13;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleArtifactsMigrationTx
        implements BundleMigrationTx<BundleRecord> {

    private final BundleMigrationService migrationService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    /**
     * REQUIRES_NEW gives each bundle its own new transaction, separate from any the caller holds.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull final BundleRecord bundle) throws BundleException {

        // get bundle manifest
        BundleVersionBaseContext ctx = bundle.toBundleVersionContext();
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        // The target schema V4, the manifest path and the bundle id go to the service with the
        // context; an empty Optional means no manifest was returned and nothing is written.
        Optional<Envelope> bundleManifestV3 = migrationService.getOrSkipBundleManifest(
                ctx, BundleSchema.V4, repoPath, bundle.getBundleId());

        bundleManifestV3.ifPresent(envelopeV3 -> createBundleArtifactRecords(bundle, envelopeV3));
    }

    private void createBundleArtifactRecords(@NonNull final BundleRecord bundleRecord,
                                             @NonNull final Envelope envelopeV3) {

        // parse bundle manifest
        BundleManifest manifest = BundleEnvelopeUtils.parseBundleManifest(envelopeV3);

        // create bundle artifact records for this bundle version
        bundleArtifactRecordService.createBundleArtifactRecords(bundleRecord.getBundleId(), manifest);

        // update to v4 schema
        migrationService.updateBundleRecordSchema(bundleRecord.getBundleId(), BundleSchema.V4);
    }
}
