package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.resource.model.request.bundle.BundleTagRequest;
import com.jalrenor.bh.resource.model.response.bundle.SetBundleTagResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the tag on an existing Release Bundle version. The repository and project are resolved on
 * the context first, because the permission checks that follow are given that context.
 */
@RequiredArgsConstructor
public class BundlePutTagCommand {

    // Dependencies
    private final BundleRecordService recordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Set a user-defined tag on an existing Release Bundle.
     *
     * @param ctx        Release Bundle context
     * @param tagRequest The Release Bundle tag request
     * @return The set tag response for the Release Bundle
     */
    public SetBundleTagResponse setBundleTag(@NonNull BundleVersionBaseContext ctx,
                                             @NonNull BundleTagRequest tagRequest) {
        // Resolve repository key and project key
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Check the caller has permission
        permissionValidator.get().validateBundleAnnotatePermitted(ctx);
        permissionValidator.get().validateAppTrustToken();

        // Only the record lookup and the update are wrapped; failures from resolution and the
        // permission checks leave this method unwrapped. An empty tag is passed to the update as
        // given but returned as null in the response.
        try {
            // Get existing Release Bundle record
            BundleRecord bundleRecord = recordService.getBundleRecord(ctx);

            // Update the Release Bundle record with the new tag
            recordService.updateBundleTag(bundleRecord.getBundleId(), tagRequest.getTag());

            // Return relevant information to client
            return SetBundleTagResponse.builder()
                    .repositoryKey(ctx.getRepositoryKey())
                    .releaseBundleName(ctx.getReleaseBundleName())
                    .releaseBundleVersion(ctx.getReleaseBundleVersion())
                    .tag(StringUtils.isEmpty(tagRequest.getTag()) ? null : tagRequest.getTag())
                    .build();
        } catch (BundleException e) {
            // The wrapped exception names the repository, name and version so the failing bundle
            // can be identified.
            throw BundleExceptionFactory.buildWrappedException(e,
                    "Failed to update tag for Release Bundle, repository: %s, name: %s, version: %s",
                    ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        }
    }
}
