// Stand-in for the host: its side of the module's consumer bridge, done plainly and for real. The database is
// the PostgreSQL DataSource (ids from the sequence standin_id_seq), storage is on local disk under the data folder,
// permissions come from the users file, Xray is off or StandinXray, no licence is granted. Async events are written as
// JSON lines to <data folder>/logs/events.log; cron schedules (Quartz syntax) call the producer bridge back as the
// system user. The host's own calls for a user (deploy, download and delete a file, create a repository, upload
// build-info) check the current user's permissions and fire the producer bridge's storage events (and, for
// bundle and distribution manifests, its federated events).
package org.artifactory.standin;

import static com.jalrenor.bh.util.BundlePathUtils.BUNDLE_MANIFEST_FILE_NAME_PATTERN;
import static com.jalrenor.bh.util.BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jalrenor.bh.acl.consumer.bridge.BundleApptrustClient;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleArtifactoryVersion;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.callhome.BundleReport;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageMetadata;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.sysconf.SysConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.jfevent.event.NotificationEvent;
import org.jfrog.jfevent.event.NotificationEventNamespace;
import org.jfrog.jfevent.event.NotificationEventType;
import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.xray.client.XrayClient;
import org.quartz.CronExpression;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
public class StandinConsumerBridge implements BundleArtifactoryConsumerBridge, AutoCloseable {
    public static final String RUNNING_VERSION = "1.0.0";
    private static final String ID_SEQUENCE = "standin_id_seq";

    private final StandinSettings settings;
    private final StandinUsers users;
    private final JdbcHelper jdbcHelper;
    private final StandinStorage storage;
    private final StandinSources sources;
    private final StandinBuilds builds;
    private final StandinEvidence evidence;
    private final StandinAccessClient accessClient;
    private final Optional<StandinXray> xray;
    private final String artifactoryId;
    private final Path eventsLog;
    private final Map<String, ConflictsGuard<Object>> conflictsGuards = new ConcurrentHashMap<>();
    private final Map<String, CronTask> cronTasks = new ConcurrentHashMap<>();
    private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(Thread.ofPlatform()
            .name("standin-events").daemon().factory());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
            .name("standin-scheduler").daemon().factory());
    private final ObjectMapper eventMapper = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private volatile BundleArtifactoryProducerBridge producerBridge;

    public StandinConsumerBridge(StandinSettings settings, DataSource dataSource, StandinUsers users,
                                 StandinCrypto crypto) {
        this.settings = settings;
        this.users = users;
        this.jdbcHelper = new JdbcHelper(dataSource);
        try {
            jdbcHelper.executeUpdate("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create the id sequence " + ID_SEQUENCE, e);
        }
        Path dataDir = settings.getDataDir();
        this.storage = new StandinStorage(dataDir, this::getNextDatabaseId);
        this.sources = new StandinSources(storage);
        this.builds = new StandinBuilds(storage, sources);
        this.evidence = new StandinEvidence(storage, crypto, users);
        this.accessClient = new StandinAccessClient(settings, storage);
        this.xray = settings.isXrayEnabled()
                ? Optional.of(new StandinXray(dataDir.resolve("xray-index.properties"), settings.getXrayScanSeconds()))
                : Optional.empty();
        this.artifactoryId = platformId(dataDir.resolve("platform.properties"));
        this.eventsLog = dataDir.resolve("logs").resolve("events.log");
        StandinStorage.io(() -> Files.createDirectories(eventsLog.getParent()));
    }

    // The module's side that storage events and schedules call back; set once the module's context stands
    public void setProducerBridge(BundleArtifactoryProducerBridge producerBridge) {
        this.producerBridge = producerBridge;
    }

    // Host calls: what a user of the host does, as the current user

    // Stores a file (replacing one that is there) and fires afterCreate(created, original); the original of a new
    // file has the id -1. A distribution manifest is then published as a federated distribution event
    public BundleFileInfo deployFile(String repoPath, InputStream content) {
        String path = StandinStorage.normalize(repoPath);
        requirePermission(PermissionScopeResourceType.ARTIFACT, "write", path);
        BundleFileInfo created = deploy(path, content);
        if (DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(path).matches()) {
            producer().publishDistributionFederatedEvent(path);
        }
        return created;
    }

    public InputStream downloadFile(String repoPath) {
        requirePermission(PermissionScopeResourceType.ARTIFACT, "read", StandinStorage.normalize(repoPath));
        return readFile(repoPath);
    }

    // Deletes a file or folder: validateNoAssociatedPromotions and beforeDelete for each file inside, then
    // afterDelete for each, then the federated delete event of each bundle or distribution manifest; a bare
    // repository key deletes the repository (an admin's call) after assertDeleteRepoAllowed
    public void deleteFileAsHost(String repoPath) {
        String path = StandinStorage.normalize(repoPath);
        requirePermission(PermissionScopeResourceType.ARTIFACT, "delete", path);
        if (!path.contains("/")) {
            requireAdmin();
            storage.getRepository(path);
            producer().assertDeleteRepoAllowed(path);
            storage.deleteRepository(path);
            return;
        }
        if (!storage.exists(path)) {
            throw BundleExceptionFactory.buildNotFoundException("Item not found: %s", path);
        }
        List<String> files = storage.files(path);
        files.forEach(file -> producer().validateNoAssociatedPromotions(file, storage.getItem(file).sha256()));
        files.forEach(file -> producer().beforeDelete(file));
        storage.delete(path);
        files.forEach(file -> producer().afterDelete(file));
        files.forEach(this::publishFederatedDeleteEvent);
    }

    // Attaches a DSSE envelope as evidence on a stored file (as the bridge's own evidence call does); its path
    public String attachEvidence(String repoPath, InputStream envelope) {
        String path = StandinStorage.normalize(repoPath);
        requirePermission(PermissionScopeResourceType.ARTIFACT, "write", path);
        return evidence.create(path, envelope);
    }

    // An admin's call
    public void createRepository(StandinRepoConfig config) {
        requireAdmin();
        storage.createRepository(config);
    }

    public void createRepository(String repoKey, String packageType, String repoType) {
        createRepository(new StandinRepoConfig(repoKey, packageType, repoType));
    }

    // Stores a build-info JSON in the build-info repository (null: artifactory-build-info, created when missing)
    public BundleFileInfo uploadBuildInfo(byte[] json, String buildRepo) {
        String path = builds.buildInfoPath(json, buildRepo);
        requirePermission(PermissionScopeResourceType.BUILD, "write", StringUtils.substringBeforeLast(path, "/"));
        String repoKey = StandinBuilds.repo(buildRepo);
        if (StandinBuilds.DEFAULT_REPO.equals(repoKey) && storage.findRepository(repoKey).isEmpty()) {
            storage.createRepository(new StandinRepoConfig(repoKey, StandinBuilds.PACKAGE_TYPE, "LOCAL"));
        }
        return deploy(path, new ByteArrayInputStream(json));
    }

    @Override
    public StandinAccessClient getAccessClient() {
        return accessClient;
    }

    // Stops the event writer (after the events handed in) and the schedules
    @Override
    public void close() throws InterruptedException {
        scheduler.shutdownNow();
        eventExecutor.shutdown();
        eventExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }

    // Database

    @Override
    public JdbcHelper getJdbcHelper() {
        return jdbcHelper;
    }

    @Override
    public DbType getDatabaseType() {
        return DbType.POSTGRESQL;
    }

    @Override
    public long getNextDatabaseId() {
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT nextval('" + ID_SEQUENCE + "')")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to get the next database id");
        }
    }

    @Override
    public ConflictsGuard<Object> getConflictsGuard(String category) {
        return conflictsGuards.computeIfAbsent(category, key -> new ConflictsGuard<>());
    }

    // Files and storage (the module's own calls fire no create events; deletes validate promotions as a host does)

    @Override
    public InputStream readFile(String repoPath) {
        return storage.open(repoPath);
    }

    @Override
    public void storeFile(String repoPath, byte[] content) {
        storage.store(repoPath, new ByteArrayInputStream(content));
    }

    @Override
    public void deleteFile(String repoPath) {
        if (!storage.exists(repoPath)) {
            throw BundleExceptionFactory.buildNotFoundException("Item not found: %s", repoPath);
        }
        deleteFiles(Set.of(repoPath), false);
    }

    @Override
    public void deleteFiles(Set<String> repoPaths) {
        deleteFiles(repoPaths, false);
    }

    // Paths that don't exist are skipped; a folder is deleted only when recursive
    @Override
    public void deleteFiles(Set<String> repoPaths, boolean recursive) {
        for (String repoPath : repoPaths) {
            if (!storage.exists(repoPath)) {
                continue;
            }
            if (!recursive && !storage.isFile(repoPath)) {
                throw BundleExceptionFactory.buildBadRequestException("Not a file (a folder needs a recursive delete): %s",
                        repoPath);
            }
            storage.files(repoPath).forEach(file ->
                    producer().validateNoAssociatedPromotions(file, storage.getItem(file).sha256()));
            storage.delete(repoPath);
        }
    }

    @Override
    public void copyFile(String sourceRepoPath, String targetRepoPath, boolean overwrite) {
        storage.copy(sourceRepoPath, targetRepoPath, overwrite);
    }

    @Override
    public boolean repositoryPathExists(String repoPath) {
        return storage.exists(repoPath);
    }

    @Override
    public BundleFileInfo getFileInfo(String repoPath) {
        return fileInfo(storage.getItem(repoPath));
    }

    // The files and folders right inside a folder (none when there is no such folder)
    @Override
    public List<BundleFileInfo> getChildFileInfos(String repoPath) {
        return storage.children(repoPath).stream().map(storage::getItem).map(StandinConsumerBridge::fileInfo).toList();
    }

    // All files inside a folder and its sub folders (0 when there is no such folder)
    @Override
    public long getFilesCount(String repoPath) {
        return storage.files(repoPath).size();
    }

    @Override
    public Map<String, Collection<String>> getProperties(String repoPath) {
        return new LinkedHashMap<>(storage.getProperties(repoPath));
    }

    // Sets the values of each given key
    @Override
    public void addProperties(String repoPath, Map<String, List<String>> properties) {
        storage.setProperties(repoPath, properties);
    }

    // Repositories

    @Override
    public boolean repositoryExists(String repoKey) {
        return storage.findRepository(repoKey).isPresent();
    }

    @Override
    public boolean isVirtualRepo(String repoKey) {
        return storage.findRepository(repoKey).map(StandinRepoConfig::isVirtual).orElse(false);
    }

    // The first repository of the virtual one that holds the file
    @Override
    public Optional<String> getArtifactSourceRepoKeyFromVirtualRepo(String virtualRepoKey, String relativePath) {
        return storage.getRepository(virtualRepoKey).repositories().stream()
                .filter(member -> storage.isFile(member + "/" + relativePath))
                .findFirst();
    }

    @Override
    public BundleRepoConfig getRepositoryConfig(String repoKey) {
        StandinRepoConfig config = storage.getRepository(repoKey);
        return BundleRepoConfig.builder().repoType(config.repoType()).packageType(config.packageType()).build();
    }

    // A virtual repository's default deployment repository; any other repository deploys into itself
    @Override
    public Optional<String> getDefaultDeploymentRepoKey(String repoKey) {
        StandinRepoConfig config = storage.getRepository(repoKey);
        return config.isVirtual() ? Optional.ofNullable(config.defaultDeploymentRepo()) : Optional.of(repoKey);
    }

    @Override
    public void createBundleRepository(String repoKey) {
        storage.createRepository(new StandinRepoConfig(repoKey, "releasebundles", "LOCAL"));
    }

    // Local repositories of the given package types
    @Override
    public void createRepositories(Map<String, String> repoKeysToTypes) {
        repoKeysToTypes.forEach((repoKey, packageType) ->
                storage.createRepository(new StandinRepoConfig(repoKey, packageType, "LOCAL")));
    }

    // Source collection and packages

    @Override
    public Set<BundleSourceItem> collectBundleSourceItemsByAql(String aql) {
        return sources.byAql(aql);
    }

    @Override
    public Set<BundleSourceItem> collectBundleSourceItemsByFiles(Set<String> repoPaths) {
        return sources.byFiles(repoPaths);
    }

    @Override
    public Set<BundleSourceItem> collectBundleSourceItemsByPackage(String packageName, String packageVersion,
                                                                   String packageType, String repoKey) {
        return sources.byPackage(packageName, packageVersion, packageType, repoKey);
    }

    @Override
    public boolean isLeadArtifact(String repoPath) {
        return sources.isLeadArtifact(repoPath);
    }

    @Override
    public Optional<BundlePackageMetadata> getRepositoryPackageMetadata(String repoPath) {
        return sources.getPackageMetadata(repoPath);
    }

    @Override
    public Optional<String> getPackageId(String repoPath) {
        return sources.getPackageId(repoPath);
    }

    // Builds

    @Override
    public BundleSourceBuild getBuild(String buildName, String buildNumber, String buildRepo, String buildStarted,
                                      boolean includeDependencies) {
        return builds.get(buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
    }

    @Override
    public Optional<String> getBuildProperty(String key, String buildName, String buildNumber, String buildRepo,
                                             String buildStarted) {
        return builds.getProperty(key, buildName, buildNumber, buildRepo, buildStarted);
    }

    @Override
    public String getBuildInfoRepoPath(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        return builds.getBuildInfoRepoPath(buildName, buildNumber, buildStarted, buildRepo);
    }

    @Override
    public void attachReleaseBundleToBuild(BundleInputBuild build, String repoKey, String bundleName,
                                           String bundleVersion) {
        builds.attach(build, repoKey, bundleName, bundleVersion);
    }

    @Override
    public void detachReleaseBundleFromBuilds(String repoKey, String bundleName, String bundleVersion) {
        builds.detach(repoKey, bundleName, bundleVersion);
    }

    // Evidence

    @Override
    public void createEvidenceBySubject(String subjectRepoPath, InputStream envelope) {
        evidence.create(subjectRepoPath, envelope);
    }

    @Override
    public byte[] searchEvidence(String repoKey, String path, String name) {
        return evidence.search(repoKey, path, name);
    }

    @Override
    public boolean hasEvidence(String repoPath, String sha256) {
        return evidence.has(repoPath, sha256);
    }

    // Permissions, access and platform (the current user: see StandinUsers)

    @Override
    public boolean hasPermission(PermissionScopeResourceType type, String action, String repoPath) {
        return users.isPermitted(users.currentUserName(), action, repoPath);
    }

    // Only admins hold scoped (AppTrust) rights here
    @Override
    public boolean hasPermissionScopeToken(PermissionScope scope) {
        return users.isAdmin(users.currentUserName());
    }

    @Override
    public boolean isProjectAdmin(String projectKey) {
        return users.isAdmin(users.currentUserName());
    }

    @Override
    public Optional<BundleApptrustClient> getApptrustClient() {
        return Optional.empty();
    }

    @Override
    public void doAsSystem(Runnable action) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext system = SecurityContextHolder.createEmptyContext();
        system.setAuthentication(users.systemAuthentication());
        SecurityContextHolder.setContext(system);
        try {
            action.run();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    @Override
    public String getServiceId() {
        return "jfrt@" + artifactoryId;
    }

    @Override
    public String getArtifactoryId() {
        return artifactoryId;
    }

    @Override
    public Optional<String> getBaseUrl() {
        return Optional.of(settings.getBaseUrl());
    }

    @Override
    public String getRouterUrl() {
        return "http://127.0.0.1:" + settings.getPort();
    }

    @Override
    public BundleArtifactoryVersion getRunningVersion() {
        return new BundleArtifactoryVersion(RUNNING_VERSION);
    }

    // No licence: it grants nothing, and no setting changes that
    @Override
    public String getLicenseType() {
        return null;
    }

    @Override
    public SysConfig getSysConfig() {
        return settings;
    }

    // Xray: the stand-in when the setting xray.enabled is on (see StandinXray); otherwise not enabled, no client

    @Override
    public boolean isXrayEnabled() {
        return xray.isPresent();
    }

    @Override
    public Optional<XrayClient> getXrayClient() {
        return xray.map(XrayClient.class::cast);
    }

    @Override
    public Optional<String> getXrayVersion() {
        return xray.map(client -> StandinXray.VERSION);
    }

    @Override
    public boolean isAllowPromoteWhenXrayUnavailable() {
        return false;
    }

    @Override
    public int getBlockUnfinishedScansTimeoutSeconds() {
        return settings.getXrayBlockUnfinishedScansTimeoutSeconds();
    }

    // Scheduling, async work, events and metrics

    @Override
    public String scheduleBundleCleanup(String cronExpression) {
        return schedule("bundle-cleanup-" + UUID.randomUUID(), cronExpression, () -> producer().cleanBundleRecords());
    }

    @Override
    public void deScheduleBundleCleanup(String taskToken) {
        CronTask task = taskToken == null ? null : cronTasks.remove(taskToken);
        if (task == null) {
            throw BundleExceptionFactory.buildNotFoundException("No scheduled task: %s", taskToken);
        }
        task.cancel();
    }

    @Override
    public void scheduleBundleXrayScan(String cronExpression) {
        schedule("bundle-xray-scan", cronExpression, () -> producer().indexBundles());
    }

    @Override
    public void scheduleBundlePromotionXray(String cronExpression) {
        schedule("bundle-promotion-xray", cronExpression, () -> producer().handleXrayPendingPromotions());
    }

    // Runs the migrations once, now
    @Override
    public void scheduleBundleMigrations() {
        scheduler.execute(() -> runTask("bundle-migrations", () -> producer().startBundleMigrations()));
    }

    @Override
    public void processAsync(Supplier<? extends NotificationEvent<? extends NotificationPayload>> eventSupplier) {
        eventExecutor.execute(() -> {
            try {
                NotificationEvent<? extends NotificationPayload> event = eventSupplier.get();
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("time", Instant.now().toString());
                line.put("domain", Optional.ofNullable(event.getNamespace()).map(NotificationEventNamespace::getCode).orElse(null));
                line.put("type", Optional.ofNullable(event.getEventType()).map(NotificationEventType::getCode).orElse(null));
                line.put("project_key", event.getProjectKey());
                line.put("payload", event.getPayload());
                Files.writeString(eventsLog, eventMapper.writeValueAsString(line) + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                log.error("Failed to process an async event", e);
            }
        });
    }

    @Override
    public void reportBundleLocallyDeletedFromTarget(String repoKey, String bundleName, String bundleVersion,
                                                     String serviceId, String sha256) {
        log.info("Release bundle {}/{}:{} (sha256 {}) deleted locally; source service {} would be told", repoKey,
                bundleName, bundleVersion, sha256, serviceId);
    }

    @Override
    public void logMetrics(Map<String, String> labels, String metricName, long value) {
        log.info("Metric {} {} = {}", metricName, labels, value);
    }

    @Override
    public void submitCallHomeReport(BundleReport report) {
        log.info("Call home report: {}", report);
    }

    // Internals

    private void publishFederatedDeleteEvent(String repoPath) {
        if (BUNDLE_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            producer().publishBundleDeletedFederatedEvent(repoPath);
        } else if (DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            producer().publishDistributionDeletedFederatedEvent(repoPath);
        }
    }

    private BundleFileInfo deploy(String path, InputStream content) {
        BundleFileInfo original = storage.isFile(path) ? getFileInfo(path)
                : BundleFileInfo.builder().id(-1).repoPath(path).name(StringUtils.substringAfterLast(path, "/")).build();
        BundleFileInfo created = fileInfo(storage.store(path, content));
        producer().afterCreate(created, original);
        return created;
    }

    private void requirePermission(PermissionScopeResourceType type, String action, String repoPath) {
        if (!hasPermission(type, action, repoPath)) {
            throw BundleExceptionFactory.buildForbiddenException("User %s may not %s %s", users.currentUserName(),
                    action, repoPath);
        }
    }

    private void requireAdmin() {
        if (!users.isAdmin(users.currentUserName())) {
            throw BundleExceptionFactory.buildForbiddenException("Only an admin may do this");
        }
    }

    private BundleArtifactoryProducerBridge producer() {
        BundleArtifactoryProducerBridge producer = producerBridge;
        if (producer == null) {
            throw new IllegalStateException("The producer bridge is not set");
        }
        return producer;
    }

    private static BundleFileInfo fileInfo(StandinStorage.Item item) {
        return BundleFileInfo.builder()
                .id(item.id())
                .repoPath(item.repoPath())
                .name(item.getName())
                .sha2(item.sha256())
                .created(item.created())
                .build();
    }

    // A cron schedule (replacing the one with that token) whose task runs as the system user
    private String schedule(String token, String cronExpression, Runnable task) {
        CronExpression cron;
        try {
            cron = new CronExpression(cronExpression);
        } catch (ParseException | RuntimeException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid cron expression: %s", cronExpression);
        }
        CronTask cronTask = new CronTask(token, cron, task);
        Optional.ofNullable(cronTasks.put(token, cronTask)).ifPresent(CronTask::cancel);
        cronTask.scheduleNext();
        log.info("Scheduled {} at '{}'", token, cronExpression);
        return token;
    }

    private void runTask(String name, Runnable task) {
        try {
            doAsSystem(task);
        } catch (RuntimeException e) {
            log.error("Scheduled task {} failed", name, e);
        }
    }

    private final class CronTask {
        private final String token;
        private final CronExpression cron;
        private final Runnable task;
        private volatile ScheduledFuture<?> next;
        private volatile boolean cancelled;

        CronTask(String token, CronExpression cron, Runnable task) {
            this.token = token;
            this.cron = cron;
            this.task = task;
        }

        synchronized void scheduleNext() {
            Date nextTime = cron.getNextValidTimeAfter(new Date());
            if (cancelled || nextTime == null || scheduler.isShutdown()) {
                return;
            }
            next = scheduler.schedule(() -> {
                runTask(token, task);
                scheduleNext();
            }, Math.max(0, nextTime.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            cancelled = true;
            Optional.ofNullable(next).ifPresent(future -> future.cancel(false));
        }
    }

    // The host's id, made once and kept in the data folder
    private static String platformId(Path file) {
        return StandinStorage.io(() -> {
            Properties properties = new Properties();
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            }
            String id = properties.getProperty("artifactoryId");
            if (StringUtils.isBlank(id)) {
                id = StringUtils.leftPad(new BigInteger(130, new SecureRandom()).toString(32), 26, '0');
                properties.setProperty("artifactoryId", id);
                try (Writer writer = Files.newBufferedWriter(file)) {
                    properties.store(writer, "Stand-in host ids");
                }
            }
            return id;
        });
    }
}
