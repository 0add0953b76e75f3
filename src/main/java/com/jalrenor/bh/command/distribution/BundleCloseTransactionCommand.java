/*
 * Closes a release bundle transaction. It checks the signature of the DSSE envelope sent with the
 * close request and compares the release bundle signature it carries with the first signature of
 * the bundle's stored envelope. It then moves the bundle record from STARTED to COMPLETED once the
 * files under the bundle's artifacts path match the manifest in count and SHA-256. Last, it
 * creates a targets promotion from the envelope's targets mapping and copies that promotion's
 * creation time into the context for the response. A record already COMPLETED skips the validation
 * and the update, but still reaches the promotion step.
 */
package com.jalrenor.bh.command.distribution;

import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.BundleConflictException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.command.bundle.BundleGetSignatureCommand;
import com.jalrenor.bh.command.promotion.BundleCreateTargetsPromotionCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.resource.model.request.distribution.BundleCloseTransactionRequest;
import com.jalrenor.bh.resource.model.request.distribution.BundlePathMappingSignature;
import com.jalrenor.bh.resource.model.request.promotion.CreateTargetsPromotionRequest;
import com.jalrenor.bh.resource.model.response.bundle.BundleCloseTransactionResponse;
import com.jalrenor.bh.resource.model.response.promotion.TargetsPromotionResponse;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;

/**
 * Command that manages closing bundle transaction
 */
@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bundleEnvelopeService", "bundleRecordService",
        "bundleRepositoryService", "bundleManifestService", "bundleCreateTargetsPromotionCommand", "bundleGetSignatureCommand"})))
public class BundleCloseTransactionCommand {

    // Collaborators come through the Lombok-generated constructor, whose ConstructorProperties
    // names follow the field declaration order.
    private final BundleEnvelopeService bundleEnvelopeService;
    private final BundleRecordService bundleRecordService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleManifestService bundleManifestService;
    private final BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand;
    private final BundleGetSignatureCommand bundleGetSignatureCommand;

    // Returns the mapping from envelope validation and uses it only after the status step
    // succeeds, so any signature or status conflict throws before a promotion is created.
    public @NonNull BundleCloseTransactionResponse closeTransaction(@NonNull BundleVersionCreateContext ctx, @NonNull BundleCloseTransactionRequest request) {
        // Validating Envelope Signature and parsing pathMappingSignature
        Map<String, Map<String, String>> targetsMapping = validateAndParseEnvelope(ctx, request);

        // The path is built here only for the two log lines.
        String transactionPath = BundlePathUtils.buildBundleVersionPath(ctx);
        log.info("Closing bundle transaction for: {}, Transaction path: {}", ctx.getNameAndVersion(), transactionPath);

        // Must precede the promotion: for any status other than STARTED or COMPLETED it throws,
        // which stops the promotion from being created.
        handleBundleClose(ctx);
        createTargetPromotion(ctx, request, targetsMapping);

        log.info("Completed closing bundle transaction for: {}. Transaction Path: {}", ctx.getNameAndVersion(), transactionPath);

        // The created millis here is the promotion's value, set on the context by
        // createTargetPromotion.
        return new BundleCloseTransactionResponse(ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), ctx.formatCreatedDateTime(), ctx.getCreatedMillis());
    }

    // The envelope is parsed only after its signature has been validated. The result is the
    // targets mapping carried in the envelope's path mapping signature.
    private @NonNull Map<String, Map<String, String>> validateAndParseEnvelope(@NonNull BundleVersionCreateContext ctx, @NonNull BundleCloseTransactionRequest request) {
        bundleEnvelopeService.validateEnvelopeSignature(request.getEnvelope());
        BundlePathMappingSignature bundlePathMappingSignature = BundleEnvelopeUtils.parseBundlePathMappingSignature(request.getEnvelope());

        String releaseBundleSignature = getReleaseBundleSignature(ctx);
        // The stored signature is known to be non-null because getReleaseBundleSignature throws
        // otherwise, so a null signature in the request counts as a mismatch rather than failing
        // on equals.
        if (!releaseBundleSignature.equals(bundlePathMappingSignature.releaseBundleSignature())) {
            log.debug("Release Bundle {} signature mismatch: releaseBundleSignature from request - {}, releaseBundleSignature from manifast- {}",
                    ctx.getNameAndVersion(),
                    bundlePathMappingSignature.releaseBundleSignature(),
                    releaseBundleSignature);
            // The client gets only the bundle version path. Both signature values go to the debug
            // log above.
            throw BundleExceptionFactory.buildConflictException("Release Bundle %s signature mismatch", BundlePathUtils.buildBundleVersionPath(ctx));
        }
        return bundlePathMappingSignature.targetsMapping();
    }

    // Only the first signature of the stored envelope is used. A null or empty signature list
    // raises the same conflict as a mismatch.
    private @NonNull String getReleaseBundleSignature(BundleVersionCreateContext ctx) {
        Envelope releaseBundleEnvelope = bundleGetSignatureCommand.get(ctx);
        return Optional.ofNullable(releaseBundleEnvelope.getSignatures())
                .filter(signatures -> !signatures.isEmpty())
                .map(signatures -> signatures.get(0))
                .map(Signature::getSig)
                .orElseThrow(() -> BundleExceptionFactory.buildConflictException("Release Bundle %s signature mismatch", BundlePathUtils.buildBundleVersionPath(ctx)));
    }

    // The status decides the work. STARTED validates the artifacts and then completes. COMPLETED
    // only logs. Any other status throws a conflict.
    private void handleBundleClose(@NonNull BundleVersionCreateContext ctx) {
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        EventStatus bundleStatus = bundleRecord.getStatus();
        String statusMessage = String.format("Release Bundle %s/%s status is: %s", bundleRecord.getBundleName(), bundleRecord.getBundleVersion(), bundleStatus);
        log.info(statusMessage);
        switch (bundleStatus) {
            case STARTED -> {
                // Validation runs before the status update, so a failed artifact check throws and
                // leaves the record STARTED.
                validateArtifactsOnTargetRepo(ctx);
                updateBundleStatusToCompleted(bundleRecord);
            }
            // A repeated close on a finished transaction is not an error, so execution continues
            // on to the promotion step.
            case COMPLETED -> {
                statusMessage = String.format("Release Bundle %s/%s transaction is already COMPLETED, skipping artifacts validation and status update.", bundleRecord.getBundleName(), bundleRecord.getBundleVersion());
                log.info(statusMessage);
            }
            default -> {
                String errorMessage = String.format("Cannot close transaction for Release Bundle %s/%s with status different than STARTED.", bundleRecord.getBundleName(), bundleRecord.getBundleVersion());
                log.error(errorMessage);
                throw BundleExceptionFactory.buildConflictException(errorMessage);
            }
        }
    }

    // Uses the manifest's artifact list as the reference for what the artifacts path in the
    // repository must hold.
    private void validateArtifactsOnTargetRepo(@NonNull BundleVersionCreateContext ctx) {
        String transactionPath = BundlePathUtils.buildBundleVersionPath(ctx);
        log.info("Validating Artifacts for release bundle: {}, Transaction path: {}", ctx.getNameAndVersion(), transactionPath);

        // Handling Validating Artifacts
        List<BundleArtifact> artifacts = bundleManifestService.readBundleManifest(ctx).getArtifacts();

        String bundleArtifactsPath = BundlePathUtils.buildBundleArtifactsPath(ctx);
        long filesCount = bundleRepositoryService.getFilesCount(bundleArtifactsPath);
        // Cheap count check before any per-file lookup. For example, 3 manifest artifacts against
        // 4 stored files throws "3 != 4".
        if (artifacts.size() != filesCount) {
            throw new BundleConflictException(String.format("Release Bundle %s manifest has wrong number of files for %s: %d != %d", ctx.getNameAndVersion(), bundleArtifactsPath, artifacts.size(), filesCount));
        }

        // Artifacts are checked in manifest order, and the first failure stops the loop. The catch
        // adds the artifact name and transaction path to the log, then rethrows the same exception
        // unchanged.
        artifacts.forEach(artifact -> {
            try {
                validateArtifact(artifact, BundlePathUtils.buildBundleArtifactsRepoPath(ctx, artifact));
            } catch (RuntimeException e) {
                String errorMessage = String.format("Artifact %s validation failed, Transaction path: %s, Error message: %s", artifact.getPathAndName(), transactionPath, e.getMessage());
                log.error(errorMessage, e);
                throw e;
            }
        });
    }

    // Looks up the stored file at the artifact's repository path and requires its sha2 to equal
    // the manifest's sha256.
    private void validateArtifact(@NonNull BundleArtifact artifact, @NonNull String repoPath) {
        // Validating that the target artifact in the repository is same as in the bundle
        BundleFileInfo fileInfo = bundleRepositoryService.getBundleFileInfo(repoPath);
        // Plain case-sensitive String equality, so two encodings of one digest that differ in
        // letter case would not match.
        boolean isThisTheSameBinary = fileInfo.getSha2().equals(artifact.getSha256());
        if (!isThisTheSameBinary) {
            String errorMessage = String.format("Artifact %s checksum mismatch, expected: %s, actual: %s", repoPath, artifact.getSha256(), fileInfo.getSha2());
            log.error(errorMessage);
            throw BundleExceptionFactory.buildConflictException(errorMessage);
        }
    }

    // The promotion context takes the bundle name and version from the request, not from ctx.
    private void createTargetPromotion(@NonNull BundleVersionCreateContext ctx, @NonNull BundleCloseTransactionRequest request, @NonNull Map<String, Map<String, String>> targetsMapping) {
        PromotionCreateContext promotionCtx = BundleDistributionUtils.getPromotionCreateContext(ctx, request.getReleaseBundleName(), request.getReleaseBundleVersion(), true);

        CreateTargetsPromotionRequest promotionRequest = new CreateTargetsPromotionRequest(targetsMapping);
        TargetsPromotionResponse response = bundleCreateTargetsPromotionCommand.createTargetsPromotion(promotionCtx, promotionRequest, request);
        // Overwrites the context's created time so that closeTransaction reports the promotion's
        // time.
        ctx.setCreatedMillis(response.getCreatedMillis());
    }

    // Updates by bundle id through the record service's update method. Called only on the STARTED
    // path, after all artifact checks have passed.
    private void updateBundleStatusToCompleted(@NonNull BundleRecord bundleRecord) {
        log.info("Updating Release Bundle {}/{} transaction status to COMPLETED.", bundleRecord.getBundleName(), bundleRecord.getBundleVersion());
        bundleRecordService.updateBundleRecordTx(bundleRecord.getBundleId(), EventStatus.COMPLETED);
    }

}
