/*
 * Deletes one release bundle version. The context's repository and project keys are resolved
 * first, then the caller's token and delete permission are checked, and the bundle record is moved
 * to DELETING. The deletion itself then runs either asynchronously with the current async context
 * or synchronously in a transaction. A synchronous failure marks the record DELETION_FAILED before
 * the exception is rethrown.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.base.BundleDeleteAsyncCommand;
import com.jalrenor.bh.command.bundle.base.BundleDeleteTxCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;
import static com.jalrenor.bh.util.BundleLoggingUtils.getPublicErrorMessage;
import static com.jalrenor.bh.util.BundleProjectUtils.getProjectKeyNormalized;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveAppVersionRepoKey;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;

@Slf4j
@RequiredArgsConstructor
public class BundleDeleteCommand {

    private final BundleDeleteAsyncCommand bundleDeleteAsyncCommand;

    private final BundleDeleteTxCommand bundleDeleteTxCommand;

    private final BundleRecordService bundleRecordService;

    private final BundlePermissionValidatorFactory permissionValidator;

    public void delete(@NonNull BundleVersionDeleteContext ctx) throws BundleException {

        // Keys are written into the context before validation, so the delete-permission check
        // below receives the resolved repository and project.
        resolveDeleteRepository(ctx);
        permissionValidator.get().validateAppTrustToken();
        permissionValidator.get().validateBundleDeletePermitted(ctx);

        // The record is marked DELETING before any deletion work starts, so a second request for
        // the same version fails the status check in updateBundleVersionStatus.
        long bundleId = updateBundleVersionStatus(ctx);

        if (ctx.isAsync()) {
            // This call returns without waiting for the deletion, and no DELETION_FAILED update is
            // made in this method on this path.
            bundleDeleteAsyncCommand.deleteTxAsync(asyncCtx(), ctx, bundleId);
        }
        else {
            try {
                // Only RuntimeException is caught here, so any other exception leaves the record
                // in DELETING.
                bundleDeleteTxCommand.deleteTx(ctx, bundleId);
            }
            catch (RuntimeException e) {
                // The public form of the error message is stored on the record, and the original
                // exception is then rethrown unchanged to the caller.
                String eventMessage = getPublicErrorMessage(e);
                bundleRecordService.updateBundleRecordTx(bundleId, EventStatus.DELETION_FAILED, eventMessage);
                throw e;
            }
        }
    }

    private void resolveDeleteRepository(@NonNull BundleVersionDeleteContext ctx) {

        // For AppTrust requests the repository key is derived from the normalized project key;
        // otherwise both repository and project are resolved from the context.
        if (ApplicationContextUtils.isAppTrustRequest()) {
            ctx.setProjectKey(getProjectKeyNormalized(ctx.getProjectKey()));
            ctx.setRepositoryKey(resolveAppVersionRepoKey(ctx.getProjectKey()));
        }
        else {
            resolveBundleRepoAndProject(ctx);
        }
    }

    private long updateBundleVersionStatus(@NonNull BundleVersionDeleteContext ctx) {

        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);

        EventStatus status = bundleRecord.getStatus();
        // A version that is still being created, deleted or updated is rejected as a bad request;
        // any other status may be deleted.
        if (status == EventStatus.STARTED || status == EventStatus.DELETING || status == EventStatus.UPDATING) {
            throw buildBadRequestException("Invalid status: %s for Release Bundle deletion", status);
        }

        // A failed status update is treated as "record already gone", so the caller gets not-found
        // while the original error is only logged.
        try {
            bundleRecordService.updateBundleRecordTx(bundleRecord.getBundleId(), EventStatus.DELETING);
        }
        catch (Exception e) {
            // There could be a concurrent delete running for the same bundle and it already
            // deleted the bundle record.
            log.info("Failed to update Release Bundle version record status, "
                    + "possibly due to concurrent deletion: {}", e.getMessage());
            throw buildNotFoundException("Release Bundle version record not found for deletion: %s", ctx);
        }

        // This is the ID read before the status update, passed on to the delete commands.
        return bundleRecord.getBundleId();
    }
}
