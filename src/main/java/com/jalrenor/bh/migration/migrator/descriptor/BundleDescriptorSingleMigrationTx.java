/*
 * Rewrites one release bundle's signed V1 descriptor into the V2 evidence format, in a transaction
 * of its own. It reads the stored V1 envelope and parses its payload. When that payload is a V1
 * descriptor, the artifacts become V2 subjects, and the creator, source and service id become the
 * predicate. The result is serialized to camel-case JSON, signed with the key chosen by the base
 * class and stored under a new file name; the old file is then deleted and the record is marked
 * V2.
 */
package com.jalrenor.bh.migration.migrator.descriptor;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.descriptor.BundleItemDescriptor;
import com.jalrenor.bh.model.bundle.descriptor.v1.BundleDescriptorV1;
import com.jalrenor.bh.model.bundle.descriptor.v2.BundleArtifactAnnotation;
import com.jalrenor.bh.model.bundle.descriptor.v2.BundleArtifactDigest;
import com.jalrenor.bh.model.bundle.descriptor.v2.BundleDescriptorV2;
import com.jalrenor.bh.model.bundle.descriptor.v2.BundlePredicate;
import com.jalrenor.bh.model.bundle.descriptor.v2.BundleSubject;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSignatureService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import com.jalrenor.cs.service.CryptoKeysService;

import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Migrates a single release bundle descriptor in its own transaction.
 */
public class BundleDescriptorSingleMigrationTx extends BundleDescriptorMigrationBase {

    private final BundleRecordService bundleRecordService;

    private final BundleDescriptorService bundleDescriptorService;

    private final BundlePlatformService bundlePlatformService;

    private final BundleSignatureService bundleSignatureService;

    private final CryptoDsseSignaturesService cryptoService;

    @Autowired
    public BundleDescriptorSingleMigrationTx(
            @NonNull CryptoKeysService cryptoKeysService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleDescriptorService bundleDescriptorService,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundleSignatureService bundleSignatureService,
            @NonNull CryptoDsseSignaturesService cryptoService
    ) {
        super(cryptoKeysService);
        this.bundleRecordService = bundleRecordService;
        this.bundleDescriptorService = bundleDescriptorService;
        this.bundlePlatformService = bundlePlatformService;
        this.bundleSignatureService = bundleSignatureService;
        this.cryptoService = cryptoService;
    }

    /**
     * REQUIRES_NEW gives each bundle its own transaction, so one bundle's failure does not roll
     * back another bundle's schema update; this holds when the method is called through the
     * Spring-managed bean.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrateBundleDescriptor(@NonNull BundleRecord bundle) throws BundleException {
        var ctx = buildBundleVersionCtx(bundle);
        var envelopeV1 = bundleDescriptorService.readBundleDescriptorSignature(ctx);
        var descriptor = bundleDescriptorService.readBundleDescriptorV1(envelopeV1);

        // Any other parsed type is left alone: nothing is written and the record stays at V1, so
        // the next run selects it again.
        if (descriptor instanceof BundleDescriptorV1 bundleDescriptorV1) {
            var bundleDescriptorV2 = toBundleDescriptorV2(bundleDescriptorV1);
            var rawPayload = BundleJsonUtils.writeBytesCamelCase(bundleDescriptorV2);
            var signingKey = getSigningKey(
                    envelopeV1,
                    ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion()
            );
            var envelope  = cryptoService.createSignature(signingKey.getName(), "https://vendor.example/evidence/v1", rawPayload);
            // The new file is stored before the old one is deleted, so if storing throws, the V1
            // file still exists and the record is not switched to V2.
            bundleSignatureService.storeSignature(buildBundleDescriptorPath(ctx), envelope, ctx);
            bundleSignatureService.deleteSignature(buildBundleDescriptorPathV1(ctx));
            // The schema change comes last; it is what takes the bundle out of the V1 selection in
            // the bundle migration.
            bundleRecordService.updateBundleRecord(bundle.getBundleId(), BundleSchema.V2);
        }
    }

    @NonNull
    private String buildBundleDescriptorPath(@NonNull BundleVersionContext ctx) {
        // For a bundle version path P this gives P/release-bundle.json.evd, while the V1 file
        // built below sits beside it as P/release-bundle.evd.
        return new StringJoiner("/")
                .add(BundlePathUtils.buildBundleVersionPath(ctx))
                .add("release-bundle.json.evd")
                .toString();
    }

    @NonNull
    private String buildBundleDescriptorPathV1(@NonNull BundleVersionContext ctx) {
        return new StringJoiner("/")
                .add(BundlePathUtils.buildBundleVersionPath(ctx))
                .add("release-bundle.evd")
                .toString();
    }

    @NonNull
    private BundleVersionBaseContext buildBundleVersionCtx(@NonNull BundleRecord bundle) {
        // The context carries only name, version and repository from the record, and both
        // descriptor paths are built from it.
        return BundleVersionBaseContext.builder()
                .releaseBundleName(bundle.getBundleName())
                .releaseBundleVersion(bundle.getBundleVersion())
                .repositoryKey(bundle.getBundleRepo())
                .build();
    }

    @NonNull
    private BundleDescriptorV2 toBundleDescriptorV2(@NonNull BundleDescriptorV1 bundleDescriptorV1) {
        // The V2 timestamp keeps the V1 creation time instead of the migration time, and contexts
        // is always an empty list.
        return BundleDescriptorV2.builder()
                .type("application/vnd.com.jfrog.evidence+json")
                .subject(buildBundleSubject(bundleDescriptorV1))
                .predicateType("https://vendor.example/release-bundle/v1")
                .predicate(buildBundlePredicate(bundleDescriptorV1))
                .timestamp(bundleDescriptorV1.getCreated())
                .contexts(List.of())
                .build();
    }

    @NonNull
    private List<BundleSubject> buildBundleSubject(@NonNull BundleDescriptorV1 descriptor) {
        // There is one subject per artifact, in V1 artifact order; a descriptor with no artifacts
        // yields an empty subject list.
        return descriptor.getArtifacts().stream()
                .map(this::buildBundleItemDescriptor)
                .toList();
    }

    @NonNull
    private BundleSubject buildBundleItemDescriptor(@NonNull BundleItemDescriptor descriptor) {
        var properties = descriptor.getProperties();
        // The artifact's path becomes the subject URI, and its checksum is placed in the sha256
        // digest field.
        return BundleSubject.builder()
                .uri(descriptor.getPath())
                .digest(BundleArtifactDigest.builder().sha256(descriptor.getChecksum()).build())
                .annotations(buildBundleArtifactAnnotations(descriptor, properties))
                .build();
    }

    @NonNull
    private BundleArtifactAnnotation buildBundleArtifactAnnotations(
            @NonNull BundleItemDescriptor descriptor,
            @NonNull List<BundleItemProperty> properties
    ) {
        // Size, package type, source repository and the item's properties are carried into the
        // annotation unchanged.
        return BundleArtifactAnnotation.builder()
                .size(descriptor.getSize())
                .packageType(descriptor.getPackageType())
                .sourceRepositoryKey(descriptor.getSourceRepositoryKey())
                .properties(properties)
                .build();
    }

    @NonNull
    private BundlePredicate buildBundlePredicate(@NonNull BundleDescriptorV1 descriptor) {
        // The service id comes from the platform service at migration time, not from the V1
        // descriptor.
        return BundlePredicate.builder()
                .serviceId(bundlePlatformService.getServiceId())
                .createdBy(descriptor.getCreatedBy())
                .source(descriptor.getSource())
                .build();
    }
}
