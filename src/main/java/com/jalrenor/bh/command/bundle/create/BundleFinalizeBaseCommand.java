/*
 * Finalizes a draft Release Bundle in one synchronous call. It resolves repository and project,
 * checks the signing key, the token and read and write permissions, then takes a lock from
 * BundleUpdateLockService keyed by name and version. Under the lock it loads the stored record and
 * requires a draft in DRAFT status. It then validates the key pair, ensures the bundle repository,
 * marks the record UPDATING, hands the transactional work to BundleFinalizeTxCommand through
 * BundleTransactionUtils, and indexes in Xray. Once the lock is acquired, the finally block
 * releases it on every exit.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.bundle.FinalizeBundleResponse;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleUpdateLockService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.concurrency.ConflictGuard;

@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleRecordService", "bundleConfigService",
        "permissionValidator", "bundleCryptoKeysService", "bundleRepositoryService", "bundleFinalizeTxCommand",
        "bundleXrayService", "bundleUpdateLockService"}))
public class BundleFinalizeBaseCommand {

    private final BundleRecordService bundleRecordService;
    private final BundleConfigService bundleConfigService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleCryptoKeysService bundleCryptoKeysService;
    private final BundleRepositoryService bundleRepositoryService;
    // The transactional half of finalization, passed to BundleTransactionUtils rather than called
    // directly here.
    private final BundleFinalizeTxCommand bundleFinalizeTxCommand;
    private final BundleXrayService bundleXrayService;
    private final BundleUpdateLockService bundleUpdateLockService;

    // Project, key and permission failures throw before the lock exists, so they need no release.
    // Any later exception, from the record lookup through Xray indexing, propagates only after the
    // finally has released the lock.
    @NonNull
    public FinalizeBundleResponse finalizeBundle(@NonNull BundleVersionCreateContext ctx) throws BundleException {
        log.info("Finalizing draft Release Bundle: {}", ctx.getNameAndVersion());

        // Serialize update operations for this bundle
        ConflictGuard lock = null;
        // Steps up to the permission checks hold no lock and write nothing, so a failure there
        // leaves the stored record untouched.
        try {
            // No database operation has occurred yet, so resolving project is safe
            BundleProjectUtils.resolveBundleRepoAndProject(ctx);

            // Fail-fast in case key isn't properly configured
            bundleConfigService.resolveSigningKeyName(ctx);

            // Validate permissions before taking the lock
            permissionValidator.get().validateAppTrustToken();
            permissionValidator.get().validateBundleReadPermitted(ctx);
            permissionValidator.get().validateBundleWritePermitted(ctx);

            // lock
            lock = bundleUpdateLockService.acquireLock(ctx.getNameAndVersion());

            BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
            // The same id drives the UPDATING write, the transaction and the Xray indexing below.
            long bundleId = bundleRecord.getBundleId();

            // Checked only after the lock is held, so the state validated here is the state that
            // the UPDATING write below replaces.
            validateDraftState(bundleRecord);

            // Validate KeyStore
            bundleCryptoKeysService.validateKeyPairForCreation(ctx.getSigningKeyName());

            // Ensure the bundle repository exists. If it doesn't, we'll need to create it now.
            bundleRepositoryService.ensureBundleRepoExists(ctx);

            // Update bundle state to UPDATING
            bundleRecordService.updateBundleRecord(bundleId, EventStatus.UPDATING, AuditSubjectType.FINALIZATION);

            // TX Start
            BundleTransactionUtils.executeFinalizeTxWithErrorHandling(bundleFinalizeTxCommand, ctx, bundleId);

            // Index bundle in Xray
            bundleXrayService.indexBundle(ctx, bundleId);

            // Reached only when both the transaction and the Xray indexing return without
            // throwing.
            return buildFinalizeBundleResponse(ctx);
        } finally {
            if (lock != null) {
                bundleUpdateLockService.releaseLock(lock);
            }
        }
    }


    // Two separate failures. A record whose draft flag is false is rejected as forbidden before
    // its status is examined.
    private void validateDraftState(@NonNull BundleRecord bundleRecord) {
        if (!bundleRecord.isDraft()) {
            throw BundleExceptionFactory.buildForbiddenException("Only draft Release Bundles can be finalized");
        }

        // A record still flagged draft but in UPDATING or FAILED gets a bad request naming that
        // status. Unlike update, FAILED is not accepted here.
        if (bundleRecord.getStatus() != EventStatus.DRAFT) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid status: %s for draft bundle finalization",
                    bundleRecord.getStatus());
        }
    }

    @NonNull
    private FinalizeBundleResponse buildFinalizeBundleResponse(@NonNull BundleVersionCreateContext ctx) {
        // The updated field comes from the context's formatted created date time; nothing is read
        // back from the stored record.
        return FinalizeBundleResponse.builder().
                repositoryKey(ctx.getRepositoryKey()).
                releaseBundleName(ctx.getReleaseBundleName()).
                releaseBundleVersion(ctx.getReleaseBundleVersion()).
                updated(ctx.formatCreatedDateTime()).
                build();
    }
}
