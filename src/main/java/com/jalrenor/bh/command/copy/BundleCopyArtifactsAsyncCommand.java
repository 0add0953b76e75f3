package com.jalrenor.bh.command.copy;

import static com.jalrenor.bh.command.copy.BundleCopyArtifactsCommand.buildErrorMessage;
import static com.jalrenor.bh.util.BundleDateTimeUtils.auditTimestampAfter;
import static com.jalrenor.bh.util.BundleLoggingUtils.logAsyncException;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.copy.BundleCopyContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Async wrapper for {@link BundleCopyArtifactsTxCommand}. Runs the copy operation on the async thread
 * pool and catches exceptions, since there is no HTTP client waiting for a response.
 *
 * @see BundleCopyArtifactsTxCommand
 * @see BundleCopyArtifactsCommand#copy
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCopyArtifactsAsyncCommand {

    private final BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand;
    private final BundleRecordService bundleRecordService;

    /**
     * Async entry point for {@link BundleCopyArtifactsTxCommand#copyTx}. Repopulates the
     * calling thread's markers, then delegates to the transactional method.
     * Catches exceptions internally and audits the failure.
     */
    @Async
    public void copyAsync(@NonNull BundleAsyncContext asyncContext, @NonNull BundleCopyContext ctx, @NonNull String createdBy,
                          @NonNull Map<BundleArtifact, Set<String>> artifactTargetPaths, @NonNull BundleRecord bundleRecord,
                          @NonNull String copyOperationId, @NonNull String targetReposMessage) {
        // The marker scope is closed as soon as the try block exits, so it is already closed when
        // the catch clause runs.
        try (BundleAsyncContext.BundleAsyncContextClosable ignored = asyncContext.repopulateThreadMarkers()) {
            // The same transactional copy as the synchronous path. A failure here means no
            // COMPLETED audit was written for this operation.
            bundleCopyArtifactsTxCommand.copyTx(
                    ctx, bundleRecord, artifactTargetPaths, createdBy, copyOperationId, targetReposMessage);
        } catch (RuntimeException e) {
            // The exception is not rethrown because no caller waits on this thread. Recording
            // FAILED under the same copyOperationId pairs it with the STARTED event that copy()
            // wrote.
            logAsyncException(e, log);
            bundleRecordService.auditBundleOperationQuiet(
                    bundleRecord.getBundleId(), EventStatus.FAILED, AuditSubjectType.COPY, copyOperationId,
                    createdBy, auditTimestampAfter(ctx.getCreatedMillis()), buildErrorMessage(e));
        }
    }
}
