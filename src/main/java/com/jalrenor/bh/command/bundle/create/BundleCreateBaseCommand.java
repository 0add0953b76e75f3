/*
 * Drives creation of a Release Bundle version: it resolves repository, project and signing key,
 * checks permissions and the key pair, and clears or rejects an existing record. It then either
 * hands off to the dry-run command or creates a record and runs the creation transaction. That
 * transaction runs on the caller's thread or through the async command, depending on the context.
 * The response is built from the context alone, so it does not reflect the transaction's result.
 */
package com.jalrenor.bh.command.bundle.create;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildConflictException;
import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.base.BundleSourceItemsCollector;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Command for coordinating the entire bundle creation process.
 * It validates permissions, prerequisites, and coordinating the async execution of the creation transaction.
 */
@AllArgsConstructor(onConstructor_ = {
        @ConstructorProperties({
                "bundleCreateTxCommand",
                "bundleCreateAsyncCommand",
                "bundleCreateDryRunCommand",
                "bundleConfigService",
                "bundleRecordService",
                "bundlePlatformService",
                "bundleRepositoryService",
                "bundleXrayService",
                "permissionValidator",
                "bundleCryptoKeysService"
        })
})
public class BundleCreateBaseCommand {

    private final BundleCreateTxCommand bundleCreateTxCommand;
    private final BundleCreateAsyncCommand bundleCreateAsyncCommand;
    private final BundleCreateDryRunCommand bundleCreateDryRunCommand;
    private final BundleConfigService bundleConfigService;
    private final BundleRecordService bundleRecordService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleXrayService bundleXrayService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleCryptoKeysService bundleCryptoKeysService;

    // Order matters: repository, project and signing key name are resolved into ctx first because
    // the permission and key-pair checks read them. The existing-record check runs before the
    // dry-run branch, so a dry run also fails with a conflict on a non-overridable version.
    // Nothing is written before all checks pass.
    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull InternalCreateBundleRequest request) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundleConfigService.resolveSigningKeyName(ctx);
        // The factory's get() is called once for each check, and the three checks run in sequence.
        // The first one that fails stops creation.
        permissionValidator.get().validateAppTrustToken();
        permissionValidator.get().validateBundleReadPermitted(ctx);
        permissionValidator.get().validateBundleWritePermitted(ctx);
        bundleCryptoKeysService.validateKeyPairForCreation(ctx.getSigningKeyName());
        checkForExistingBundleRecord(ctx);
        bundleRepositoryService.ensureBundleRepoExists(ctx);
        // A dry run returns here, so no bundle record is created and neither the transaction nor
        // the indexing runs.
        if (ctx.isDryRun()) {
            return bundleCreateDryRunCommand.executeDryRun(ctx, request);
        }

        return executeNormalCreation(ctx, request);
    }

    /**
     * Creates a Release Bundle version from a request of the older create commands: its single source's items are
     * gathered by the given collector during the creation, instead of from parsed sources.
     */
    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<?> request,
                                       @NonNull BundleSourceItemsCollector collector) throws BundleException {
        // The wrapped request carries an empty source list, default filters and the origin from
        // the application context. The collector is the only source of items for the transaction
        // and for the dry run.
        return create(ctx, new InternalCreateBundleRequest(
                List.of(), BundleSourceFilters.builder().build(), ApplicationContextUtils.getBundleOrigin(), collector));
    }

    @NonNull
    private CreateBundleResponse executeNormalCreation(@NonNull BundleVersionCreateContext ctx,
                                                       @NonNull InternalCreateBundleRequest request) throws BundleException {
        final String serviceId = bundlePlatformService.getServiceId();
        final String createdBy = BundleAuthUtils.getCurrentUsername();
        // The record is created before any copying, and its returned id is the bundleId that the
        // transaction, failure handling and indexing all use for this version. The last argument
        // is an empty list.
        Long recordId = bundleRecordService.createBundleRecordTx(
                ctx,
                ctx.getSigningKeyName(),
                serviceId,
                createdBy,
                request.getOrigin(),
                List.of());

        // In async mode, the context captured here on the request thread is what lets the worker
        // thread restore it. Failures there are logged by the async command and never reach this
        // caller. The response is therefore returned without the creation's outcome.
        if (ctx.isAsync()) {
            bundleCreateAsyncCommand.createTxAsync(asyncCtx(), ctx, request, recordId);
        } else {
            // In sync mode, an exception thrown here propagates to the caller and skips the
            // indexing below.
            BundleTransactionUtils.executeCreateTxWithErrorHandling(
                    bundleCreateTxCommand,
                    ctx,
                    request,
                    recordId);

            // The bundle is indexed in Xray only when it is not a draft
            if (!ctx.isDraft()) {
                bundleXrayService.indexBundle(ctx, recordId);
            }
        }

        // The response is built only from ctx fields, so async and sync creations return the same
        // shape. The created value comes from the context's own formatting.
        return buildCreateBundleResponse(ctx);
    }

    /**
     * Checks if bundle with the same name and version already exists.
     * If existing record is found and not overridable, throws an exception.
     * If record is overridable, removes it before proceeding, unless this is a dry run.
     */
    private void checkForExistingBundleRecord(
            @NonNull BundleVersionCreateContext ctx) throws BundleException {
        // The exception is thrown inside a lambda passed to ifPresent, so it compiles only because
        // it is unchecked. It propagates out of the method unchanged.
        bundleRecordService.getBundleRecordOptional(ctx)
                .ifPresent(stateRecord -> {
                    if (!bundleRecordService.isBundleVersionOverridable(stateRecord)) {
                        throw buildConflictException(
                                "Release Bundle version already exists: %s",
                                BundlePathUtils.buildBundleVersionPath(ctx));
                    }
                    // A dry run keeps the overridable record so that nothing is modified. A real
                    // creation deletes it before creating the new record.
                    if (!ctx.isDryRun()) {
                        bundleRecordService.deleteBundleRecord(ctx);
                    }
                });
    }

    @NonNull
    private CreateBundleResponse buildCreateBundleResponse(@NonNull BundleVersionCreateContext ctx) {
        return CreateBundleResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .draft(ctx.isDraft())
                .tag(ctx.getTag())
                .created(ctx.formatCreatedDateTime())
                .build();
    }
}
