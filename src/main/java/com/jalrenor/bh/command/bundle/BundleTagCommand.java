/*
 * Sets or clears the tag on one bundle version. Both operations resolve repository and project on
 * the context, then require annotate permission and a valid app trust token. They look up the
 * bundle record to get its id and update or remove the tag through the record service.
 * Record-service failures are wrapped in an exception that names the bundle.
 */
package com.jalrenor.bh.command.bundle;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildWrappedException;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.resource.model.request.bundle.BundleTagRequest;
import com.jalrenor.bh.resource.model.response.bundle.SetBundleTagResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * <p><pre>
 *     Lifecycle commands for handling Bundle Tag Operations
 * </pre></p>
 */
@AllArgsConstructor
public class BundleTagCommand {

    private final BundleRecordService recordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    public SetBundleTagResponse setBundleTag(
            @NonNull BundleVersionBaseContext ctx, @NonNull BundleTagRequest tagRequest) {

        resolveBundleRepoAndProject(ctx);
        // These checks sit outside the try, so their failures pass through without the wrapping
        // message.
        permissionValidator.get().validateBundleAnnotatePermitted(ctx);
        permissionValidator.get().validateAppTrustToken();

        try {
            BundleRecord bundleRecord = recordService.getBundleRecord(ctx);
            // The request's tag is stored as given; the lookup must succeed first because the
            // update addresses the bundle by id.
            recordService.updateBundleTag(bundleRecord.getBundleId(), tagRequest.getTag());

            return SetBundleTagResponse.builder()
                    .repositoryKey(ctx.getRepositoryKey())
                    .releaseBundleName(ctx.getReleaseBundleName())
                    .releaseBundleVersion(ctx.getReleaseBundleVersion())
                    .tag(isEmpty(tagRequest.getTag()) ? null : tagRequest.getTag())
                    .build();

        } catch (BundleException e) {
            throw buildWrappedException(
                    e,
                    "Failed to update tag for Release Bundle, repository: %s, name: %s, version: %s",
                    ctx.getRepositoryKey(),
                    ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion());
        }
    }

    public void removeBundleTag(@NonNull BundleVersionBaseContext ctx) {

        resolveBundleRepoAndProject(ctx);

        // Here the validator is fetched once and used for both checks.
        var bundlePermissionValidator = permissionValidator.get();
        bundlePermissionValidator.validateBundleAnnotatePermitted(ctx);
        bundlePermissionValidator.validateAppTrustToken();

        try {
            BundleRecord bundleRecord = recordService.getBundleRecord(ctx);
            recordService.removeBundleTag(bundleRecord.getBundleId());

        } catch (BundleException e) {
            // Unlike setBundleTag, the message identifies the bundle by its combined name and
            // version rather than by repository.
            throw buildWrappedException(
                    e, "Failed to remove tag for Release Bundle %s", ctx.getNameAndVersion());
        }
    }
}
