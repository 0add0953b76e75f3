package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.enums.status.BundleStatus;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundlePermissionValidator;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Base command for Release Bundle creation.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "bundleCreateTxCommand", "bundleCreateAsyncCommand", "bundleConfigService", "bundleRecordService",
        "bundlePlatformService", "bundleRepositoryService", "bundlePermissionValidator"}))
public class BundleCreateBaseCommand {
    // Used on the synchronous path; bundleCreateAsyncCommand wraps the same createTx for the async
    // path.
    BundleCreateTxCommand bundleCreateTxCommand;
    BundleCreateAsyncCommand bundleCreateAsyncCommand;
    BundleConfigService bundleConfigService;
    BundleRecordService bundleRecordService;
    BundlePlatformService bundlePlatformService;
    BundleRepositoryService bundleRepositoryService;
    BundlePermissionValidator bundlePermissionValidator;

    /**
     * Create Release Bundle:
     * <pre>
     *     1. Resolve Signing Key Name.
     *     2. Validate or resolve Bundle repository key.
     *     3. Validate permissions.
     *     4. Check for existing Bundle Record -> if exists and overridable then delete, else throw exceptions.
     *     5. Validate or create Bundle repository.
     *     6. Get Service ID.
     *     7. Get Current User.
     *     8. Create Bundle Record in 'PROCESSING' status.
     *     9. Get Artifactory Url.
     *     10. Create Bundle transactionally either synchronously or asynchronously
     *     11. Build and return response.
     * </pre>
     *
     * @param ctx       Bundle Version Create Context.
     * @param request   Create Bundle request.
     * @param collector Source collector.
     * @return Create Bundle response.
     * @throws BundleException Authentication / Validation / Conflict / General errors.
     */
    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<?> request,
                                       @NonNull BundleSourceItemsCollector collector) throws BundleException {
        // Resolve Signing Key Name
        bundleConfigService.resolveSigningKeyName(ctx);

        // Resolve Bundle repository
        bundleRepositoryService.resolveBundleRepositoryKey(ctx);

        // Validate permissions
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        // Both read and write permissions are checked before any record is deleted or created, so
        // a rejected request leaves existing state untouched.
        bundlePermissionValidator.validateBundleWritePermitted(ctx);

        // Check for existing Bundle Record and delete if needed
        checkForExistingBundleRecord(ctx);

        // Validate or create Bundle repository
        bundleRepositoryService.ensureBundleRepositoryExists(ctx);

        // Get Service ID and Current User
        String serviceId = bundlePlatformService.getServiceId();
        String createdBy = BundleAuthUtils.getCurrentUsername();

        // Create Bundle Record
        Long bundleId = bundleRecordService.createBundleRecordTx(ctx, BundleStatus.PROCESSING, serviceId, createdBy);

        // Get Artifactory Url
        String baseUrl = bundlePlatformService.getArtifactoryUrl();

        // Create Bundle either synchronously or asynchronously
        if (ctx.isAsync()) {
            // The PROCESSING record already exists at this point, so the bundle is visible before
            // creation ends. With @Async applied this returns at once, and failures surface only
            // as FAILED status and a log entry.
            bundleCreateAsyncCommand.createTxAsync(ctx, request, collector, baseUrl, bundleId);
        } else {
            // On the synchronous path a failure propagates out of create after createTx has marked
            // the record FAILED.
            bundleCreateTxCommand.createTx(ctx, request, collector, baseUrl, bundleId);
        }

        // Return response
        return buildCreateBundleResponse(ctx);
    }

    /**
     * Check for existing Bundle Record.
     * If Overridable, delete Bundle Record, else, throw exception.
     *
     * @param ctx Bundle Version Create Context.
     */
    private void checkForExistingBundleRecord(@NonNull BundleVersionCreateContext ctx) throws BundleException {
        // Check for existing Bundle Record
        bundleRecordService.getOptionalBundleRecord(ctx)
                .ifPresent(bundleRecord -> {
                    // An overridable existing version is deleted here, before the repository check
                    // and before the new PROCESSING record is created. A non-overridable one
                    // aborts with a conflict thrown out of ifPresent.
                    if (bundleRecordService.isBundleVersionOverridable(bundleRecord)) {
                        bundleRecordService.deleteBundleRecord(ctx);
                    } else {
                        // Build Bundle Path
                        String bundlePath = BundlePathUtils.buildBundleVersionPath(ctx);
                        // Throw conflict exception
                        throw BundleExceptionFactory.buildConflictException("Release Bundle version already exists: %s", bundlePath);
                    }
                });

    }

    /**
     * Build create Bundle response.
     *
     * @param ctx Bundle Version Create Context.
     * @return Create Bundle Response.
     */
    @NonNull
    private CreateBundleResponse buildCreateBundleResponse(@NonNull BundleVersionCreateContext ctx) {
        // Built only from the context, not from the creation outcome, so the response is the same
        // whether creation finished or is still running asynchronously.
        return CreateBundleResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .created(ctx.formatCreatedDateTime())
                .build();
    }
}
