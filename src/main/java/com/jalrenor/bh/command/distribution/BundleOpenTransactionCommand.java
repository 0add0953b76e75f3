/*
 * Opens a release bundle transaction for distribution. It checks that the caller may distribute,
 * reads the envelope JSON from the request, validates its signature and parses the bundle manifest
 * from it. It then checks read and write permission on each target repository, creates missing
 * targets when the request allows it, and rejects targets whose repository or package type is
 * unsupported. After making sure the bundle repository exists, it stores the received bundle
 * through the transactional command inside a retry helper. It then passes the returned promotion
 * record to the redistribution step and answers with the bundle version path.
 */
package com.jalrenor.bh.command.distribution;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.distribution.BundleOpenTransactionRequest;
import com.jalrenor.bh.resource.model.response.bundle.BundleOpenTransactionResponse;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleRepoUtils;
import com.jalrenor.bh.util.BundleRetryStoreRecordUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.beans.ConstructorProperties;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;

/**
 * Command that manages Opening a bundle transaction
 */
@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bundlePermissionValidatorFactory", "bundleSourcesPermissionValidator", "bundleRepositoryService",
        "bundleOpenTransactionTxCommand", "bridgeToArtifactory", "bundleEnvelopeService"})))
public class BundleOpenTransactionCommand {
    // Collaborators come through the Lombok-generated constructor. Their ConstructorProperties
    // names follow the field declaration order.
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;
    private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleOpenTransactionTxCommand bundleOpenTransactionTxCommand;
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleEnvelopeService bundleEnvelopeService;

    // Each check runs before anything is stored, so a permission, signature or target repository
    // failure throws before the bundle repository is ensured or a record is created.
    public @NonNull BundleOpenTransactionResponse openTransaction(@NonNull BundleVersionCreateContext ctx, @NonNull BundleOpenTransactionRequest request) {
        log.info("Opening release bundle transaction for: {}", ctx.getNameAndVersion());

        // Validating User Permissions of the OpenTransaction
        bundlePermissionValidatorFactory.get().validateBundleDistributePermitted(ctx);

        // Reading the request envelope object
        Envelope requestEnvelope = readEnvelope(request);
        // The signature is validated before the manifest is parsed from the envelope.
        bundleEnvelopeService.validateEnvelopeSignature(requestEnvelope);

        // Parsing the Envelope and validating target repositories
        BundleManifest manifest = BundleEnvelopeUtils.parseBundleManifest(requestEnvelope);
        // Keys of the map are target repository keys and values are repository types. The
        // auto-create flag decides whether missing keys are created or rejected.
        validateAndHandleTargetRepos(request.getTargetRepositoriesToRepositoryType(), request.isAutoCreateMissingRepos());

        bundleRepositoryService.ensureBundleRepoExists(ctx);

        // The transactional store runs through the retry helper under the given label. The
        // promotion record it returns is what redistributeIfNeeded receives.
        PromotionRecord promotionRecord = BundleRetryStoreRecordUtils.executeActionWithRetryWithDifferentCreationTime(ctx, "DISTRIBUTION_INTERNAL_ENV", () ->
                bundleOpenTransactionTxCommand.createReceivedBundleTx(ctx, request, manifest, requestEnvelope));

        bundleOpenTransactionTxCommand.redistributeIfNeeded(ctx, promotionRecord, request);

        String transactionPath = BundlePathUtils.buildBundleVersionPath(ctx);
        log.info("Open transaction for bundle {} completed. Transaction Path: {}", ctx.getNameAndVersion(), transactionPath);

        // Unlike the close response, this one returns the transaction path rather than created
        // millis.
        return new BundleOpenTransactionResponse(ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), ctx.formatCreatedDateTime(), transactionPath);
    }

    // Turns the envelope string into a UTF-8 stream and reads it as camel-case JSON into an
    // Envelope.
    private @NonNull Envelope readEnvelope(@NonNull BundleOpenTransactionRequest request) {
        InputStream requestEnvelopeInputStream = IOUtils.toInputStream(request.getEnvelope(), StandardCharsets.UTF_8);
        return BundleJsonUtils.readCamelCase(requestEnvelopeInputStream, Envelope.class);
    }

    // Permissions are checked on every key, missing ones included, before any creation. The type
    // check runs after creation, so newly created repositories are checked too.
    private void validateAndHandleTargetRepos(@NonNull Map<String, String> targetRepositoriesToRepositoryType, boolean autoCreateMissingRepos) {
        // Validating read and write permissions on every target repository from the request.
        targetRepositoriesToRepositoryType.keySet().forEach(repo -> {
            bundleSourcesPermissionValidator.validateArtifactReadPermitted(repo);
            bundleSourcesPermissionValidator.validateArtifactWritePermitted(repo);
        });

        handleMissingRepos(targetRepositoriesToRepositoryType, autoCreateMissingRepos);
        verifySupportedRepoAndPackageTypes(targetRepositoriesToRepositoryType);
    }

    // Creates the missing target repositories when allowed, otherwise fails the request
    private void handleMissingRepos(@NonNull Map<String, String> targetRepositoriesToRepositoryType, boolean autoCreateMissingRepos) {
        // An empty map yields no missing repositories and returns at once.
        List<String> missingRepos = targetRepositoriesToRepositoryType.keySet().stream().filter(repo -> !bridgeToArtifactory.repositoryExists(repo)).toList();
        if (missingRepos.isEmpty()) {
            return;
        }
        if (!autoCreateMissingRepos) {
            // Without auto-create, the error lists every missing repository together, not just the
            // first.
            throw BundleExceptionFactory.buildBadRequestException("The following repositories are missing: %s", String.join(", ", missingRepos));
        }

        Map<String, String> missingReposToType = new HashMap<>();
        for (String missingRepo : missingRepos) {
            String repoType = targetRepositoriesToRepositoryType.get(missingRepo);
            // One missing repository without a type aborts the whole batch before anything is
            // created. For example, with a and b missing and b untyped, nothing is created and the
            // error lists "a, b".
            if (repoType == null) {
                String message = "Cannot create repo " + missingRepo + ". cannot determine the type from the request.";
                log.warn("{} will skip all repo creation, see debug logs for more info", message);
                log.debug("Cannot determine the type for repo: {}, all repo types passed in the request: {}", missingRepo, targetRepositoriesToRepositoryType);
                throw BundleExceptionFactory.buildBadRequestException(message + " missing repositories: %s", String.join(", ", missingRepos));
            }
            missingReposToType.put(missingRepo, repoType);
        }
        // Creation happens in one call, only after every missing repository has a type.
        bridgeToArtifactory.createRepositories(missingReposToType);
    }

    private void verifySupportedRepoAndPackageTypes(@NonNull Map<String, String> targetRepositoriesToRepositoryType) {
        // Each repository's config is fetched, and the repository is invalid if either its
        // repository type or its package type is unsupported.
        List<String> invalidRepos = targetRepositoriesToRepositoryType.keySet().stream().filter(repoKey -> {
            BundleRepoConfig repoConfig = bridgeToArtifactory.getRepositoryConfig(repoKey);
            return !BundleRepoUtils.isSupportedRepoType(repoConfig) || !BundleRepoUtils.isSupportedPackageType(repoConfig);
        }).toList();

        if (!invalidRepos.isEmpty()) {
            // All invalid repositories are reported in a single bad-request error.
            throw BundleExceptionFactory.buildBadRequestException("Distribution is only allowed into 'local' repositories. The following repositories are not 'local' repositories: %s", String.join(", ", invalidRepos));
        }
    }

}
