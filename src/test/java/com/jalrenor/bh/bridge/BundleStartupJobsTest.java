/*
 * Starts the service once on a test database and a temporary data folder, and creates version rb
 * 1.0 from a deployed file. The startup and scheduled jobs are then called directly on their
 * beans, and their effects are checked through the HTTP API. All tests share the static service,
 * and one test replaces it with a restarted instance on the same database and folder. Any test
 * that runs after that one uses the restarted instance.
 */
package com.jalrenor.bh.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.metrics.BundleStatisticsRegistry;
import com.jalrenor.bh.metrics.provider.BundleCallHomeProvider;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationStatus;
import com.jalrenor.bh.support.TestDatabase;
import com.jalrenor.bh.support.TestService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs started by the host's onContextCreated() and its schedules, triggered through the producer bridge. */
class BundleStartupJobsTest {
    private static final String DB = "startup_jobs";
    /**
     * Creation body with two slots: the bundle name, and extra JSON added inside the artifact
     * entry, such as a sha256 to check; an empty second slot gives a plain artifact.
     */
    private static final String CREATE = """
            {"release_bundle_name": "%s", "release_bundle_version": "1.0", "source_type": "artifacts",
             "source": {"artifacts": [{"path": "generic-local/app/a.txt"%s}]}}""";
    /**
     * Build info whose single artifact points at the deployed app/a.txt, so a bundle created from
     * build b1 resolves to that file.
     */
    private static final String BUILD = """
            {"name": "b1", "number": "1", "started": "2026-01-01T10:00:00.000+0000", "modules": [{"id": "m",
             "artifacts": [{"name": "a.txt", "path": "app/a.txt",
             "sha256": "ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb"}]}]}""";
    /**
     * Static so the restarted service can be given the same data folder.
     */
    private static String dataDir;
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        dataDir = Files.createTempDirectory("bh-startup-jobs").toString();
        service = TestService.start(DB, "data.dir", dataDir);
        service.deploy("generic-local", "generic", "app/a.txt", "a");
        // Version rb 1.0 exists before any test, giving the job tests a completed version that
        // must survive them.
        service.admin("POST", "v2/release_bundle", CREATE.formatted("rb", "")).expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Reads the bean from whichever service is current, so after the restart it returns the new
     * instance's bean.
     */
    private static <T> T bean(Class<T> type) {
        return service.server().context().getBean(type);
    }

    @Test
    void migrationsRunAtFirstStartAndAreSkippedOnceComplete() {
        // By the time start() returns, startup has already run the migrations to completion.
        BundleMigrationConfig migrations = bean(BundleMigrationConfig.class);
        assertEquals(BundleMigrationStatus.COMPLETED, migrations.getMigrationStatus());
        assertFalse(migrations.hasIncompleteMigrations());
    }

    @Test
    void buildAndSigningRelationsArePersistedAndReadBackAfterRestart() throws Exception {
        service.admin("PUT", "host/builds", BUILD).expect(201);
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "rbb", "release_bundle_version": "1.0", "source_type": "builds",
                 "source": {"builds": [{"build_name": "b1", "build_number": "1"}]}}""").expect(201);
        // Relations are written asynchronously, so this polls up to 50 times, 100 ms apart (about
        // five seconds), until build b1 lists a bundle name. A timeout ends the loop silently and
        // is caught by the assertions after the restart.
        for (int i = 0; i < 50 && service.admin("GET", "v2/release_bundle/relations/builds/b1", null)
                .json().get("release_bundle_names").isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // Closing and restarting proves that relations and signing data are read from storage. The
        // new name differs, but db.url points at the database built from the original DB name, so
        // the same tables are read.
        service.close();
        // the same database and data folder: the configuration written by the queues is read back
        service = TestService.start(DB + "_again", "data.dir", dataDir, "db.url", TestDatabase.url("bh_test_" + DB));

        var relations = service.admin("GET", "v2/release_bundle/relations/builds/b1", null).expect(200).json();
        assertEquals("rbb", relations.get("release_bundle_names").get(0).asText());
        var keys = service.admin("GET", "v2/release_bundle/signing_keys?release_bundle_name=rbb", null).expect(200).json();
        // After the restart, the signing key used for rbb is still reported as associated with it.
        assertTrue(keys.get("signing_keys").get(0).get("is_associated").asBoolean());
        // A restart must not reopen migrations that are already marked complete.
        assertFalse(bean(BundleMigrationConfig.class).hasIncompleteMigrations());
    }

    @Test
    void cleanupRemovesOnlyFailedRecordsOlderThanThePeriod() throws Exception {
        // A sha256 of 64 zeros does not match the deployed file, so both creations fail with 400
        // and leave FAILED records behind.
        String mismatch = ", \"sha256\": \"" + "0".repeat(64) + "\"";
        service.admin("POST", "v2/release_bundle", CREATE.formatted("old", mismatch)).expect(400);
        service.admin("POST", "v2/release_bundle", CREATE.formatted("recent", mismatch)).expect(400);
        assertEquals("FAILED", service.admin("GET", "v2/release_bundle/statuses/old/1.0", null).json().get("status").asText());
        // three days old, beyond lifecycle.cleanupAfterPeriodMin (two days)
        service.server().bridge().getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET bundle_created = bundle_created - ? WHERE bundle_name = 'old'",
                TimeUnit.DAYS.toMillis(3));

        // Runs the cleanup job directly instead of waiting for its schedule.
        bean(BundleArtifactoryProducerBridge.class).cleanBundleRecords();

        // Only "old" is removed: "recent" also failed but is younger than the period, and rb is
        // completed, so both remain.
        service.admin("GET", "v2/release_bundle/statuses/old/1.0", null).expect(404);
        service.admin("GET", "v2/release_bundle/statuses/recent/1.0", null).expect(200);
        service.admin("GET", "v2/release_bundle/statuses/rb/1.0", null).expect(200);
    }

    /**
     * On a host without Xray, the indexing and pending-promotion jobs return without changing the
     * completed version.
     */
    @Test
    void xrayJobsDoNothingOnAHostWithoutXray() {
        BundleArtifactoryProducerBridge producer = bean(BundleArtifactoryProducerBridge.class);
        producer.indexBundles();
        producer.handleXrayPendingPromotions();
        var status = service.admin("GET", "v2/release_bundle/statuses/rb/1.0", null).expect(200).json();
        assertEquals("COMPLETED", status.get("status").asText());
    }

    @Test
    void statisticsReachTheHostsOpenMetricsScrape() {
        // The statistics queries run first, so the registry holds values when the host scrapes
        // metrics.
        bean(BundleStatisticsRegistry.class).runQueries();

        String metrics = service.admin("GET", "host/metrics", null).expect(200).raw().body();
        // Takes the first line that starts with the metric name and parses its last
        // space-separated field, so "rbv2_release_bundles_completed 1.0" gives 1.0.
        double completed = metrics.lines().filter(line -> line.startsWith("rbv2_release_bundles_completed"))
                .mapToDouble(line -> Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1))).findFirst().orElseThrow();
        assertTrue(completed >= 1, metrics);
    }

    @Test
    void callHomeReportIsSubmittedToTheHost() {
        // The call-home report can only be observed on standard error here, so the stream is
        // swapped for a buffer and restored in finally, even if a call throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            bean(BundleStatisticsRegistry.class).runQueries();
            bean(BundleCallHomeProvider.class).submitCallHomeReport();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Call home report: BundleReport(productId=jfbh"), log.toString());
    }
}
