/*
 * Declares the host services this module calls, grouped as database, storage, repositories, source
 * collection, builds, evidence, access, Xray, and scheduling, events and metrics. Stored items are
 * addressed by repo path strings throughout. Lookups that may find nothing return Optional, so
 * callers handle an empty result rather than null.
 */
package com.jalrenor.bh.acl.consumer.bridge;

import com.jalrenor.bh.acl.consumer.model.BundleArtifactoryVersion;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.callhome.BundleReport;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageMetadata;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.sysconf.SysConfig;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.jfevent.event.NotificationEvent;
import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.xray.client.XrayClient;

/**
 * The host's (Artifactory's) services as this module reaches them; the host hands in the implementation.
 */
public interface BundleArtifactoryConsumerBridge {

    // Database

    JdbcHelper getJdbcHelper();

    DbType getDatabaseType();

    long getNextDatabaseId();

    ConflictsGuard<Object> getConflictsGuard(String category);

    // Files and storage

    InputStream readFile(String repoPath);

    void storeFile(String repoPath, byte[] content);

    void deleteFile(String repoPath);

    /**
     * Has no recursive flag. The overload below takes one explicitly, so callers choose whether
     * recursion applies.
     */
    void deleteFiles(Set<String> repoPaths);

    void deleteFiles(Set<String> repoPaths, boolean recursive);

    void copyFile(String sourceRepoPath, String targetRepoPath, boolean overwrite);

    boolean repositoryPathExists(String repoPath);

    BundleFileInfo getFileInfo(String repoPath);

    List<BundleFileInfo> getChildFileInfos(String repoPath);

    long getFilesCount(String repoPath);

    /**
     * Values come back as a Collection, while addProperties takes List values, so a map read here
     * must be converted before it is written back.
     */
    Map<String, Collection<String>> getProperties(String repoPath);

    void addProperties(String repoPath, Map<String, List<String>> properties);

    // Repositories

    boolean repositoryExists(String repoKey);

    boolean isVirtualRepo(String repoKey);

    /**
     * Empty when no source repository is found behind the virtual repository for the given
     * relative path.
     */
    Optional<String> getArtifactSourceRepoKeyFromVirtualRepo(String virtualRepoKey, String relativePath);

    BundleRepoConfig getRepositoryConfig(String repoKey);

    Optional<String> getDefaultDeploymentRepoKey(String repoKey);

    void createBundleRepository(String repoKey);

    void createRepositories(Map<String, String> repoKeysToTypes);

    // Source collection and packages

    Set<BundleSourceItem> collectBundleSourceItemsByAql(String aql);

    Set<BundleSourceItem> collectBundleSourceItemsByFiles(Set<String> repoPaths);

    Set<BundleSourceItem> collectBundleSourceItemsByPackage(String packageName, String packageVersion,
                                                            String packageType, String repoKey);

    boolean isLeadArtifact(String repoPath);

    Optional<BundlePackageMetadata> getRepositoryPackageMetadata(String repoPath);

    Optional<String> getPackageId(String repoPath);

    // Builds

    BundleSourceBuild getBuild(String buildName, String buildNumber, String buildRepo, String buildStarted,
                               boolean includeDependencies);

    /**
     * Empty when the build has no value for the key. The build is identified by the same four
     * values getBuild takes.
     */
    Optional<String> getBuildProperty(String key, String buildName, String buildNumber, String buildRepo,
                                      String buildStarted);

    /**
     * buildStarted comes before buildRepo here, which is the reverse of getBuild and
     * getBuildProperty, so positional arguments must not be copied between these calls.
     */
    String getBuildInfoRepoPath(String buildName, String buildNumber, String buildStarted, String buildRepo);

    void attachReleaseBundleToBuild(BundleInputBuild build, String repoKey, String bundleName, String bundleVersion);

    void detachReleaseBundleFromBuilds(String repoKey, String bundleName, String bundleVersion);

    // Evidence

    void createEvidenceBySubject(String subjectRepoPath, InputStream envelope);

    byte[] searchEvidence(String repoKey, String path, String name);

    boolean hasEvidence(String repoPath, String sha256);

    // Permissions, access and platform

    boolean hasPermission(PermissionScopeResourceType type, String action, String repoPath);

    boolean hasPermissionScopeToken(PermissionScope scope);

    boolean isProjectAdmin(String projectKey);

    AccessClient getAccessClient();

    /**
     * Empty when the host offers no AppTrust client, so callers must check before reading a
     * project's release stage.
     */
    Optional<BundleApptrustClient> getApptrustClient();

    /**
     * Takes the work as a Runnable and returns nothing, so any result has to leave through state
     * the Runnable captures.
     */
    void doAsSystem(Runnable action);

    String getServiceId();

    String getArtifactoryId();

    /**
     * Unlike getRouterUrl, the base URL may be absent, so it comes as an Optional.
     */
    Optional<String> getBaseUrl();

    String getRouterUrl();

    BundleArtifactoryVersion getRunningVersion();

    String getLicenseType();

    SysConfig getSysConfig();

    // Xray

    boolean isXrayEnabled();

    /**
     * The client and its version are both Optional, and isXrayEnabled is a separate flag, so
     * callers may need to check more than one of them.
     */
    Optional<XrayClient> getXrayClient();

    Optional<String> getXrayVersion();

    boolean isAllowPromoteWhenXrayUnavailable();

    int getBlockUnfinishedScansTimeoutSeconds();

    // Scheduling, async work, events and metrics

    String scheduleBundleCleanup(String cronExpression);

    void deScheduleBundleCleanup(String taskToken);

    void scheduleBundleXrayScan(String cronExpression);

    void scheduleBundlePromotionXray(String cronExpression);

    void scheduleBundleMigrations();

    /**
     * The event is passed as a Supplier, so it is built only when the implementation calls get,
     * not by the caller.
     */
    void processAsync(Supplier<? extends NotificationEvent<? extends NotificationPayload>> eventSupplier);

    void reportBundleLocallyDeletedFromTarget(String repoKey, String bundleName, String bundleVersion,
                                              String serviceId, String sha256);

    void logMetrics(Map<String, String> labels, String metricName, long value);

    void submitCallHomeReport(BundleReport report);
}
