package com.jalrenor.bh.command.bundle.create.base;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * The base (parent) command for Release Bundle creation operations.
 * <p>
 * The base command is responsible for all the preparation steps necessary
 * to create the manifest, whilst the core creation logic resides in the
 * {@link BundleCreateTxCommand}.
 */
@RequiredArgsConstructor
public class BundleCreateBaseCommand {

    // Dependencies
    private final BundleCreateTxCommand bundleCreateTxCommand;
    /**
     * Used only when the context is async; the synchronous path calls the transaction command and
     * indexing directly, in the same order.
     */
    private final BundleCreateAsyncCommand bundleCreateAsyncCommand;

    // Services
    private final BundleConfigService bundleConfigService;
    private final BundleRecordService bundleRecordService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleXrayService bundleXrayService;
    private final BundlePermissionValidatorFactory permissionValidator;
    /**
     * Used before the state record is created, so a key pair that fails validation leaves no
     * record behind.
     */
    private final BundleCryptoKeysService bundleCryptoKeysService;

    /**
     * Create a new Release Bundle manifest and its associated metadata by aggregating the sources
     * that are specified in the request.
     * <p>
     * If the Release Bundle version already exists and is overridable, it is deleted first;
     * otherwise a conflict is reported. A state record is then created, and the creation
     * transaction runs either asynchronously or synchronously, depending on the context.
     *
     * @param ctx     The context containing all the Release Bundle coordinates,
     *                such as name, version and repository key. Also indicates
     *                whether the creation should run asynchronously.
     * @param request The request containing the sources for the Release Bundle
     *                and other metadata, such as its origin.
     * @return A standard Release Bundle creation response indicating successful creation
     */
    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull InternalCreateBundleRequest request) throws BundleException {
        // Resolve repository key and project key
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Resolve and validate signing key name
        bundleConfigService.resolveSigningKeyName(ctx);

        // Check that a valid AppTrust token exists
        permissionValidator.get().validateAppTrustToken();

        // Check the caller has permission to read Release Bundles
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // Check the caller has permission to create Release Bundles
        permissionValidator.get().validateBundleWritePermitted(ctx);

        // Validate the signing key pair before the state record is created
        bundleCryptoKeysService.validateKeyPairForCreation(ctx.getSigningKeyName());

        // Check if a state record with the same version already exists
        checkForExistingBundleRecord(ctx);

        // Ensure the Release Bundle repository exists
        bundleRepositoryService.ensureBundleRepoExists(ctx);

        // Prepare needed parameters for the state record
        String serviceId = bundlePlatformService.getServiceId();
        // Taken on the calling thread, before any asynchronous handoff. The state record is
        // created here in both modes, so the transaction command always has a record ID to
        // complete or to mark as failed.
        String createdBy = BundleAuthUtils.getCurrentUsername();

        // Create new Release Bundle state record
        Long bundleId = bundleRecordService.createBundleRecordTx(ctx, ctx.getSigningKeyName(),
                                                                 serviceId, createdBy,
                                                                 request.getOrigin(), List.of());

        // Execute creation of the Release Bundle transaction - async / sync
        if (ctx.isAsync()) {
            // Asynchronous execution of the Release Bundle creation transaction
            bundleCreateAsyncCommand.createTxAsync(BundleAsyncContext.asyncCtx(), ctx, request, bundleId);
        } else {
            // Synchronous execution of the Release Bundle creation transaction
            bundleCreateTxCommand.createTx(ctx, request, bundleId);

            // Index the bundle upon successful creation
            bundleXrayService.indexBundle(ctx, bundleId);
        }

        // Build and return the response
        return buildCreateBundleResponse(ctx);
    }

    /**
     * Check if a state record with the same version already exists.
     * <p>
     * An existing overridable record is deleted; any other existing record
     * results in a conflict.
     *
     * @param ctx The Release Bundle version creation context
     * @throws BundleException If the Release Bundle version already exists and is not overridable
     */
    private void checkForExistingBundleRecord(@NonNull BundleVersionCreateContext ctx) throws BundleException {
        // Runs after the signing key and permission checks and before the repository check and the
        // new state record. An overridable version is deleted immediately, so any later failure in
        // create happens with the old version already gone.
        bundleRecordService.getBundleRecordOptional(ctx).ifPresent(stateRecord -> {
            // The conflict exception is thrown from inside the lambda, which compiles only because
            // BundleException is unchecked. It aborts create before any new record is written.
            if (bundleRecordService.isBundleVersionOverridable(stateRecord)) {
                // Delete the existing Release Bundle version
                bundleRecordService.deleteBundleRecord(ctx);
            } else {
                // The Release Bundle version already exists
                throw BundleExceptionFactory.buildConflictException("Release Bundle version already exists: %s",
                                             BundlePathUtils.buildBundleVersionPath(ctx));
            }
        });
    }

    /**
     * Used to build the response for the returned entity.
     *
     * @param ctx The Release Bundle version creation context
     * @return The response object containing the Release Bundle version coordinates
     */
    @NonNull
    private CreateBundleResponse buildCreateBundleResponse(@NonNull BundleVersionCreateContext ctx) {
        // In async mode this is returned while creation may still be running or may later fail. It
        // therefore only echoes the context coordinates, tag and creation time.
        return CreateBundleResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .tag(ctx.getTag())
                .created(ctx.formatCreatedDateTime())
                .build();
    }
}
