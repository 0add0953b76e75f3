/*
 * Updates a draft Release Bundle. After resolving repository and project and checking the token
 * and read and write permissions, it takes a lock keyed by name and version from
 * BundleUpdateLockService, as finalization does. Under the lock it loads the record, requires a
 * draft in DRAFT or FAILED status, ensures the repository and marks the record UPDATING. The
 * transactional update then either runs synchronously through BundleTransactionUtils and returns
 * an added-artifact count, or is handed to BundleUpdateAsyncCommand with the current async
 * context, in which case no count is known. Once the lock is acquired, the finally block releases
 * it.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.request.bundle.InternalUpdateBundleRequest;
import com.jalrenor.bh.resource.model.response.bundle.UpdateBundleResponse;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleUpdateLockService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.common.concurrency.ConflictGuard;

import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;
import static com.jalrenor.bh.model.enums.status.EventStatus.DRAFT;
import static com.jalrenor.bh.model.enums.status.EventStatus.FAILED;

@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleUpdateTxCommand", "bundleUpdateAsyncCommand",
        "bundleRecordService", "bundleRepositoryService", "permissionValidator", "bundleUpdateLockService"}))
public class BundleUpdateBaseCommand {

    // FAILED is accepted alongside DRAFT, so a draft whose last operation ended FAILED can be
    // updated again. UPDATING and any other status are rejected; finalization accepts only DRAFT.
    private static final Set<EventStatus> ALLOWED_UPDATE_STATUSES = Set.of(DRAFT, FAILED);

    private final BundleUpdateTxCommand bundleUpdateTxCommand;
    private final BundleUpdateAsyncCommand bundleUpdateAsyncCommand;
    private final BundleRecordService bundleRecordService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleUpdateLockService bundleUpdateLockService;

    // Project and permission failures throw before the lock exists. Later failures propagate after
    // the finally has released it.
    @NonNull
    public UpdateBundleResponse update(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull InternalUpdateBundleRequest request) throws BundleException {
        // Serialize update operations for this bundle
        ConflictGuard lock = null;
        try {
            // No database operation has occurred yet, so resolving project is safe
            BundleProjectUtils.resolveBundleRepoAndProject(ctx);

            // Validate permissions before taking the lock
            permissionValidator.get().validateAppTrustToken();
            permissionValidator.get().validateBundleReadPermitted(ctx);
            permissionValidator.get().validateBundleWritePermitted(ctx);

            // lock now
            lock = bundleUpdateLockService.acquireLock(ctx.getNameAndVersion());

            // Read after locking, so the draft and status checks see the state that the UPDATING
            // write below replaces.
            BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
            validateDraftState(bundleRecord);

            // Ensure the bundle repository exists. If it doesn't, we'll need to create it now.
            bundleRepositoryService.ensureBundleRepoExists(ctx);

            // Update bundle state to UPDATING
            bundleRecordService.updateBundleRecord(bundleRecord.getBundleId(), EventStatus.UPDATING,
                    AuditSubjectType.UPDATE);

            // Boxed so it can stay null; only the synchronous branch assigns it from the
            // transaction result.
            Integer addedArtifactsCount = null;

            // asyncCtx() supplies the BundleAsyncContext whose thread markers updateTxAsync
            // repopulates.
            if (ctx.isAsync()) {
                // This call returns nothing, so the response reports only context fields. Errors
                // inside are logged by the async command, not thrown here.
                bundleUpdateAsyncCommand.updateTxAsync(asyncCtx(), ctx, request, bundleRecord.getBundleId());
            } else {
                BundleUpdateTxCommand.Result result = BundleTransactionUtils.executeUpdateTxWithErrorHandling(
                        bundleUpdateTxCommand, ctx, request, bundleRecord.getBundleId());
                addedArtifactsCount = result.addedArtifactsCount();
            }

            // Built from the context, not the stored record; ctx.isDraft() supplies the draft
            // flag.
            return buildUpdateBundleResponse(ctx, addedArtifactsCount);
        } finally {
            if (lock != null) {
                bundleUpdateLockService.releaseLock(lock);
            }
        }
    }

    // A record whose draft flag is false is rejected as forbidden before its status is examined.
    // For example, a draft in UPDATING passes the first check and fails the second with a bad
    // request naming UPDATING.
    private void validateDraftState(@NonNull BundleRecord bundleRecord) {
        if (!bundleRecord.isDraft()) {
            throw BundleExceptionFactory.buildForbiddenException("Only draft Release Bundles can be updated");
        }

        if (!ALLOWED_UPDATE_STATUSES.contains(bundleRecord.getStatus())) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid status: %s for draft bundle update",
                    bundleRecord.getStatus());
        }
    }

    @NonNull
    private UpdateBundleResponse buildUpdateBundleResponse(@NonNull BundleVersionCreateContext ctx,
                                                           Integer addedArtifactsCount) {
        return UpdateBundleResponse.builder().
                repositoryKey(ctx.getRepositoryKey()).
                releaseBundleName(ctx.getReleaseBundleName()).
                releaseBundleVersion(ctx.getReleaseBundleVersion()).
                draft(ctx.isDraft()).
                updated(ctx.formatCreatedDateTime()).
                addedArtifactsCount(addedArtifactsCount). // will be null for async operations
                build();
    }
}
