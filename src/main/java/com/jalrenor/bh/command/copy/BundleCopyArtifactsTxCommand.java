package com.jalrenor.bh.command.copy;

import static com.jalrenor.bh.util.BundleDateTimeUtils.auditTimestampAfter;

import com.jalrenor.bh.context.request.copy.BundleCopyContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional command that copies artifacts from the source RB repository to target
 * repositories and audits the completion in the same transaction.
 *
 * <p>If the copy operation fails, the exception propagates and no COMPLETED audit event
 * is recorded.
 *
 * @see BundleCopyArtifactsAsyncCommand
 * @see BundleCopyArtifactsCommand#copy
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCopyArtifactsTxCommand {

    private final BundleCopyService bundleCopyService;
    private final BundleRecordService bundleRecordService;

    /**
     * Copies all resolved artifacts to their target paths via
     * {@link BundleCopyService#copyBundleTargetItems}, then audits the
     * COMPLETED event in the same transaction. If any artifact copy fails, the exception
     * propagates.
     *
     * @param ctx the copy context with source RB details (name, version, repo key)
     * @param bundleRecord the source RB record, used for audit event updates
     * @param artifactTargetPaths each resolved artifact mapped to its target file paths
     * @param createdBy the user who initiated the copy
     * @param copyOperationId a unique identifier for related audit event records
     * @param targetReposMessage the joined target repositories recorded to the audit event
     */
    @Transactional
    public void copyTx(
            @NonNull BundleCopyContext ctx, @NonNull BundleRecord bundleRecord, @NonNull Map<BundleArtifact, Set<String>> artifactTargetPaths,
            @NonNull String createdBy, @NonNull String copyOperationId, @NonNull String targetReposMessage) {
        // The transaction applies when this is called through the bean from another class, as both
        // shown callers do. A call from inside this class would not get one.
        log.info("Copying {} artifacts from RB {} to target repositories",
                artifactTargetPaths.size(), ctx.getNameAndVersion());

        // Copies run in the map's iteration order, which is manifest order from the caller. The
        // first failing artifact stops the rest, and the exception leaves the transaction.
        artifactTargetPaths.forEach((artifact, targetPaths) -> bundleCopyService.copyBundleTargetItems(ctx, artifact, targetPaths));

        // COMPLETED is written only after every artifact copied without throwing. It reuses
        // copyOperationId so it matches the STARTED event.
        bundleRecordService.auditBundleOperation(bundleRecord.getBundleId(), EventStatus.COMPLETED, AuditSubjectType.COPY,
                copyOperationId, createdBy, auditTimestampAfter(ctx.getCreatedMillis().longValue()), targetReposMessage, null);
        log.info("Successfully copied {} artifacts from RB {}", artifactTargetPaths.size(), ctx.getNameAndVersion());
    }
}
