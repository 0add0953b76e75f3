/*
 * Stores externally supplied evidence for a release bundle. It checks the evidence permission and
 * resolves the bundle's repository and project on the context. It fills in the signing key name
 * from the bundle record when the caller gave none. It then wraps the request's predicate in an
 * in-toto Statement whose single subject is the bundle manifest, identified by its SHA-256. The
 * manifest service stores the statement, and the response carries a path only when the manifest
 * path matches the distribution manifest file-name pattern.
 */
package com.jalrenor.bh.command.evidence;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.resource.model.request.evidence.CreateEvidenceRequest;
import com.jalrenor.bh.resource.model.response.evidence.CreateBundleEvidenceResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundleEvidencePermissionValidator;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "bundleRecordService",
        "bundleManifestService",
        "bundleEvidencePermissionValidator"}))
// Creates external evidence for a release bundle.
public class BundleCreateEvidenceCommand {
    private final BundleRecordService bundleRecordService;
    private final BundleManifestService bundleManifestService;
    private final BundleEvidencePermissionValidator bundleEvidencePermissionValidator;

    // The whole method runs in one transaction. The permission check comes first, so nothing is
    // read or stored when it fails. The repository and project are resolved on ctx before the
    // record lookup, subject digest and storage, all of which take ctx.
    @Transactional
    @NonNull
    public CreateBundleEvidenceResponse create(
            @NonNull BundleEvidenceCreateContext ctx,
            @NonNull CreateEvidenceRequest request) throws BundleException {
        this.bundleEvidencePermissionValidator.validateEvidenceReadPermitted();
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        resolveSigningKeyName(ctx);
        InTotoStatement<Map<?, ?>> evidence = buildEvidence(ctx, request);
        this.bundleManifestService.createBundleExternalEvidence(ctx, evidence);
        String evidencePath = buildLegacyEvidencePath(ctx);
        return CreateBundleEvidenceResponse.builder().evidencePath(evidencePath).build();
    }

    // The bundle record is looked up only when the key name is null, empty or whitespace, as
    // StringUtils.isBlank judges it. A key supplied by the caller is kept.
    private void resolveSigningKeyName(@NonNull BundleEvidenceCreateContext ctx) {
        if (StringUtils.isBlank(ctx.getSigningKeyName())) {
            BundleRecord bundleRecord = this.bundleRecordService.getBundleRecord(ctx);
            ctx.setSigningKeyName(bundleRecord.getSigningKeyName());
        }
    }

    // The statement type is fixed to in-toto Statement v1. The predicate type, predicate and
    // markdown pass through from the request unchanged, and the subject list always holds exactly
    // one entry.
    @NonNull
    private InTotoStatement<Map<?, ?>> buildEvidence(
            @NonNull BundleEvidenceCreateContext ctx,
            @NonNull CreateEvidenceRequest request) {
        return InTotoStatement.<Map<?, ?>>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(List.of(buildReleaseBundleSubject(ctx)))
                .predicateType(request.getPredicateType())
                .predicate(request.getPredicate())
                .markdown(request.getMarkdown())
                .build();
    }

    // The subject's URI is a fixed file name and its digest is the stored bundle manifest's
    // SHA-256. The annotations carry the bundle name, version and the "releasebundles" package
    // type.
    @NonNull
    private ResourceDescriptor buildReleaseBundleSubject(@NonNull BundleEvidenceCreateContext ctx) {
        // Annotations identifying the release bundle
        ResourceAnnotations annotations = ResourceAnnotations.builder()
                .name(ctx.getReleaseBundleName())
                .version(ctx.getReleaseBundleVersion())
                .packageType("releasebundles")
                .build();

        return ResourceDescriptor.builder()
                .uri("release-bundle.json.evd")
                .digest(new Digest(this.bundleManifestService.getBundleManifestSha256(ctx)))
                .annotations(annotations)
                .build();
    }

    // Returns the manifest path only when the whole path matches the distribution manifest
    // pattern; otherwise it returns an empty string, so the response never gets a null path.
    @NonNull
    private String buildLegacyEvidencePath(BundleEvidenceCreateContext ctx) {
        String evidencePath = BundlePathUtils.buildManifestPath(ctx);
        return BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(evidencePath).matches() ? evidencePath : "";
    }
}
