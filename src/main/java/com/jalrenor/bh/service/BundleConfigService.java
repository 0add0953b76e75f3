package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.model.CryptoKeyPair;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.model.config.BundleBuildRelations;
import com.jalrenor.bh.model.config.BundleConfiguration;
import com.jalrenor.bh.model.config.BundleSigningRelations;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.service.queue.BundlePlatformConfigQueue;
import com.jalrenor.cs.service.CryptoKeysService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Bundles platform configuration service
 */
@Slf4j
@RequiredArgsConstructor
public class BundleConfigService implements BundleContextCreatedListener {

    /**
     * Keys of the three platform config entries this service reads and writes. The relation keys
     * also tell each queue which entry it persists.
     */
    private static final String BUNDLE_HANDLER_BUILD_RELATIONS_KEY = "bundle-handler-build-relations";
    private static final String BUNDLE_HANDLER_SIGNING_RELATIONS_KEY = "bundle-handler-signing-relations";
    private static final String BUNDLE_HANDLER_CONFIG_KEY = "bundle-handler-config";
    private final BundleAccessService bundleAccessService;
    /**
     * Assigned only in initPlatformConfigQueues, so both queues are null until onContextCreated
     * has run. Pushing relations before then fails.
     */
    private BundlePlatformConfigQueue<BundleBuildRelations> platformConfigQueueBuilds;
    private BundlePlatformConfigQueue<BundleSigningRelations> platformConfigQueueKeys;
    private final BundleSysConfigService bundleSysConfigService;
    private final CryptoKeysService cryptoKeysService;

    @Override
    public void onContextCreated() throws BundleException {
        // The queues must exist before their threads start. Each queue then runs on its own
        // thread.
        initPlatformConfigQueues();
        new Thread(platformConfigQueueBuilds).start();
        new Thread(platformConfigQueueKeys).start();
    }

    /**
     * Build bundle platform configuration queues
     */
    private void initPlatformConfigQueues() {
        platformConfigQueueBuilds = BundlePlatformConfigQueue.<BundleBuildRelations>builder()
                .accessConfigKey(BUNDLE_HANDLER_BUILD_RELATIONS_KEY)
                .accessConfigType(BundleBuildRelations.class)
                .bundleAccessService(bundleAccessService)
                .build();
        platformConfigQueueKeys = BundlePlatformConfigQueue.<BundleSigningRelations>builder()
                .accessConfigKey(BUNDLE_HANDLER_SIGNING_RELATIONS_KEY)
                .accessConfigType(BundleSigningRelations.class)
                .bundleAccessService(bundleAccessService)
                .build();
    }

    /**
     * Resolve signing key name for the given project
     *
     * @param context - Signing key context
     */
    public void resolveSigningKeyName(@NonNull SigningKeyContext context) {
        String signingKeyName = context.getSigningKeyName();
        // Fallback order: the name given in the context, then the project default, then the system
        // default.
        signingKeyName = StringUtils.isBlank(signingKeyName)
                ? resolveDefaultCryptoKeyName(context) : signingKeyName;
        // Reached only when neither a project nor a system default is set. The default key pair is
        // fetched, and created if it does not exist.
        if (StringUtils.isBlank(signingKeyName)) {
            CryptoKeyPair key = cryptoKeysService.getOrCreateDefaultKeyPair();
            signingKeyName = key.getName();
        }
        context.setSigningKeyName(signingKeyName);
    }

    /**
     * Resolve default crypto key name for the given signing key context
     *
     * @param resolver - Signing key context
     * @return Default crypto key name
     */
    @NonNull
    private String resolveDefaultCryptoKeyName(@NonNull SigningKeyContext resolver) {
        // A project with no entry in the map gives null, which counts as blank and falls back to
        // the system default name.
        String projectDefaultKeyName = bundleSysConfigService.getDefaultProjectSigningKeyNames().get(resolver.getProjectKey());
        return StringUtils.isBlank(projectDefaultKeyName)
                ? bundleSysConfigService.getDefaultSigningKeyName() : projectDefaultKeyName;
    }

    /**
     * Reads the stored release bundles configuration, the system configuration's cleanup schedule when none is stored
     *
     * @return release bundles configuration
     * @throws BundleException in case the stored configuration cannot be retrieved
     */
    @NonNull
    public BundleConfiguration getBundleConfig() throws BundleException {
        try {
            // The fallback configuration is built only when nothing is stored, and it is returned
            // without being persisted.
            return bundleAccessService.getPlatformConfigClient()
                    .getConfig(BUNDLE_HANDLER_CONFIG_KEY, BundleConfiguration.class)
                    .orElseGet(() -> {
                        BundleConfiguration config = new BundleConfiguration();
                        config.setCleanupCronSchedule(bundleSysConfigService.getCleanupCronSchedule());
                        return config;
                    });
        } catch (RuntimeException e) {
            // Runtime failures from the platform client reach callers only as a BundleException.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve the Release Bundles configuration");
        }
    }

    /**
     * Stores the release bundles configuration
     *
     * @param config release bundles configuration
     * @return the stored configuration
     * @throws BundleException in case the configuration cannot be stored
     */
    @NonNull
    public BundleConfiguration updateBundleConfig(@NonNull BundleConfiguration config) throws BundleException {
        try {
            // The updater ignores the stored value, so the whole entry is replaced by the given
            // configuration.
            bundleAccessService.getPlatformConfigClient()
                    .updateConfig(BUNDLE_HANDLER_CONFIG_KEY, oldConfig -> config, BundleConfiguration.class, false);
            // Returns the argument as passed, not a re-read of the stored entry.
            return config;
        } catch (RuntimeException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to update the Release Bundles configuration");
        }
    }

    /**
     * Reads the stored bundle build relations
     *
     * @param buildName bundle build name
     * @param buildRepo build info repository key
     * @return list of bundle names
     * @throws BundleException in case the stored relations cannot be retrieved
     */
    @NonNull
    public List<String> getBundleBuildRelations(@NonNull String buildName, @NonNull String buildRepo)
            throws BundleException {
        // With UI hints disabled, the stored relations are not read at all.
        if (skipUiHints()) {
            return List.of();
        }
        // Lookup key has the form "<repo>:<build name>", the same form used when the relations are
        // written.
        String ref = buildCacheKeyRef(buildRepo, buildName);
        return getBundleBuildRelations().getRelations().getOrDefault(ref, List.of());
    }

    /**
     * Update bundle build relations asynchronously
     *
     * @param builds     a list of bundle build models
     * @param bundleName bundle name
     * @throws BundleException in case of bundle errors
     */
    public void updateBundleBuildRelationsAsync(@NonNull List<BundleInputBuildModel> builds, @NonNull String bundleName)
            throws BundleException {
        if (skipUiHints()) {
            return;

        }
        // Runs on the common pool. The future is not kept, so errors thrown by the task never
        // reach the caller.
        CompletableFuture.runAsync(() -> updateBundleBuildRelations(builds, bundleName));
    }

    /**
     * Update bundle build relations
     *
     * @param builds     a list of bundle build models
     * @param bundleName bundle name
     */
    private void updateBundleBuildRelations(@NonNull List<BundleInputBuildModel> builds, @NonNull String bundleName) {
        // Each build keeps at most this many bundle names, newest first.
        final int maxLength = 10;
        builds.forEach(build -> {
            // A blank build repository falls back to "artifactory-build-info", so the key matches
            // reads made with that repository.
            String buildRepo = StringUtils.isBlank(build.getBuildRepository())
                    ? "artifactory-build-info" : build.getBuildRepository();
            String ref = buildCacheKeyRef(buildRepo, build.getBuildName());
            // Relations are re-read for every build instead of once for the whole list.
            BundleBuildRelations relations = getBundleBuildRelations();
            List<String> bundleNames = relations
                    .getRelations().getOrDefault(ref, List.of());
            // The name is moved to the front without duplicating it. Example: [b, a, c] updated
            // with a gives [a, b, c]. A new name added to 10 stored names drops the 10th.
            LinkedList<String> updatedBundleNames = new LinkedList<>(bundleNames);
            updatedBundleNames.remove(bundleName);
            updatedBundleNames.addFirst(bundleName);
            // Keep only the {maxLength} most recent bundle names.
            int updatedSize = Math.min(updatedBundleNames.size(), maxLength);
            // The stored list is a subList view backed by updatedBundleNames.
            List<String> newBundleNames = updatedBundleNames.subList(0, updatedSize);
            // Nothing is pushed when the list is unchanged, for example when the name was already
            // first and the list is within the cap.
            if (!bundleNames.equals(newBundleNames)) {
                relations.getRelations().put(ref, newBundleNames);
                updateBundleBuildRelations(relations);
            }
        });
    }

    /**
     * Read stored bundle build relations entries
     *
     * @return bundle build relations configuration
     */
    @NonNull
    private BundleBuildRelations getBundleBuildRelations() throws BundleException {
        try {
            return bundleAccessService.getPlatformConfigClient()
                    .getConfig(BUNDLE_HANDLER_BUILD_RELATIONS_KEY, BundleBuildRelations.class)
                    .orElseGet(() -> BundleBuildRelations.builder()
                            .relations(new HashMap<>())
                            .build());
        } catch (RuntimeException e) {
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to retrieve information related to build/Release Bundle connections");
        }
    }

    /**
     * Update bundle build relations entries
     *
     * @param relations bundle build relations configuration
     */
    public void updateBundleBuildRelations(@NonNull BundleBuildRelations relations) {
        // The write is queued and persisted by the queue's own thread, not by this call.
        platformConfigQueueBuilds.push(relations);
    }

    /**
     * Returns the associated signing key based on the provided Release Bundle and repository key.
     *
     * @param bundleName    the name of the Release Bundle version
     * @param repositoryKey the repository key
     * @return an optional containing the signing key name, or an empty optional if not found
     * @throws BundleException if an error occurs while reading the stored Release Bundle relations.
     */
    @NonNull
    public Optional<String> getAssociatedSigningKey(@NonNull String bundleName, @NonNull String repositoryKey)
            throws BundleException {
        if (skipUiHints()) {
            return Optional.empty();
        }
        String ref = buildCacheKeyRef(repositoryKey, bundleName);
        // A missing entry yields an empty Optional.
        return Optional.ofNullable(getBundleSigningRelations().getRelations().get(ref));
    }

    /**
     * Update Release Bundle associated signing key relations entries
     *
     * @param signingKey    Signing key used for Release Bundle signing
     * @param bundleName    Release Bundle name
     * @param repositoryKey Release Bundles repository key
     * @throws BundleException in case of bundle errors
     */
    public void updateAssociatedSigningKey(@NonNull String signingKey, @NonNull String bundleName,
            @NonNull String repositoryKey) throws BundleException {

        if (skipUiHints()) {
            return;
        }
        // Any failure below is logged and swallowed, so signing never fails because of this
        // bookkeeping.
        try {
            String ref = buildCacheKeyRef(repositoryKey, bundleName);
            BundleSigningRelations relations = getBundleSigningRelations();
            // Pushes only when the key recorded for this bundle differs, which avoids a write on
            // every signing.
            if (!Objects.equals(signingKey, relations.getRelations().get(ref))) {
                relations.getRelations().put(ref, signingKey);
                platformConfigQueueKeys.push(relations);
            }
        } catch (Exception e) {
            // Skip error, not critical
            log.error("Failed to update Release Bundle associated signing key.", e);
        }
    }

    /**
     * Read stored Release Bundle/crypto key-pair relations entries
     *
     * @return the bundle signing relations configuration
     */
    @NonNull
    private BundleSigningRelations getBundleSigningRelations() throws BundleException {
        try {
            return bundleAccessService.getPlatformConfigClient()
                    .getConfig(BUNDLE_HANDLER_SIGNING_RELATIONS_KEY, BundleSigningRelations.class)
                    .orElseGet(() -> BundleSigningRelations.builder()
                            .relations(new HashMap<>())
                            .build());
        } catch (RuntimeException e) {
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to retrieve information related to Release Bundle/signing key-pair connections");
        }
    }

    /**
     * Builds a bundle reference value for platform stored value
     *
     * @param repositoryKey repository key where bundles located (name)
     * @param name          bundle(or build) name
     * @return bundle reference value
     */
    @NonNull
    private String buildCacheKeyRef(@NonNull String repositoryKey, @NonNull String name) {
        // Example: repository "release-bundles-v2" and name "app" give "release-bundles-v2:app".
        return repositoryKey + ":" + name;
    }

    /**
     * Return true if UI hints are disabled
     *
     * @return true if UI hints are disabled
     */
    private boolean skipUiHints() {
        // Only an explicit false disables hints. A null setting leaves them enabled.
        return BooleanUtils.isFalse(bundleSysConfigService.getEnableUiHints());
    }
}
