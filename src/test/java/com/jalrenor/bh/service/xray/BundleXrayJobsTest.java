/*
 * Exercises the Xray side of the lifecycle: the scheduled jobs of BundleArtifactoryProducerBridge
 * and the gate a promotion meets while a version's scan is in progress. Setup runs the service
 * twice on one data folder and database, first without Xray to create version "before", then again
 * with Xray on, one-second scans and no retries, so "before" stays untriggered. Tests read the
 * triggering status straight from the release_bundle table and promotion state from the records
 * API. They check delivery by fetching the file from the target repository, and run jobs as the
 * host's schedules would.
 */
package com.jalrenor.bh.service.xray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.support.TestDatabase;
import com.jalrenor.bh.support.TestService;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Xray jobs (index versions, complete promotions waiting on Xray) and the promotion's security gate, with the Xray
 * stand-in on: a scan takes a second, and a promotion that meets a scan in progress is left to the job (no retries).
 */
class BundleXrayJobsTest {
    /**
     * Shared by both starts: the second start creates bh_test_xray_jobs_on only for itself, then
     * db.url points it back at bh_test_xray_jobs, so the data from the first start is kept.
     */
    private static final String DB = "xray_jobs";
    private static final String RECORDS = "v2/promotion/records/";
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        String dataDir = Files.createTempDirectory("bh-xray-jobs").toString();
        service = TestService.start(DB, "data.dir", dataDir);
        service.repository("src-local", "BUILD");
        // Created while Xray is still off, so its triggering status stays NOT_TRIGGERED until the
        // indexing job runs.
        version("before");
        service.close();
        // With scanSeconds 1 a scan ends a second after it starts, which the tests wait out with
        // 1100 ms sleeps; maxAttempts 0 leaves a promotion that meets a running scan for the
        // pending-promotions job.
        service = TestService.start(DB + "_on", "data.dir", dataDir, "db.url", TestDatabase.url("bh_test_" + DB),
                "xray.enabled", "true", "xray.scanSeconds", "1", "lifecycle.xray.retry.maxAttempts", "0");
        service.repository("dev-local", "DEV");
        service.repository("prod-local", "PROD");
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    private static void version(String name) {
        // Each version gets its own file src-local/<name>/f.txt, holding the name as content, and
        // a version <name> 1 built from that file.
        service.admin("PUT", "host/files/src-local/" + name + "/f.txt", name).expect(201);
        service.createVersion(name, "1", "src-local/" + name + "/f.txt").expect(201);
    }

    private static BundleXrayTriggeringStatus triggering(String name) throws SQLException {
        // Reads the column through the host's JDBC helper; the status is stored as an ordinal and
        // decoded with byOrdinal.
        try (ResultSet rs = service.server().bridge().getJdbcHelper().executeSelect(
                "SELECT xray_triggering_status FROM release_bundle WHERE bundle_name = ?", name)) {
            rs.next();
            return BundleXrayTriggeringStatus.byOrdinal(rs.getInt(1));
        }
    }

    private static JsonNode promotion(String name, String environment) {
        // Returns the first promotion of version 1 to that environment, failing if there is none.
        for (JsonNode promotion : service.admin("GET", RECORDS + name + "/1", null).expect(200).json().get("promotions")) {
            if (promotion.get("environment").asText().equals(environment)) {
                return promotion;
            }
        }
        throw new AssertionError("No promotion of " + name + " to " + environment);
    }

    private static boolean promoted(String repo, String name) {
        // A 200 for the same path in the environment's repository is taken as proof that the
        // promotion placed the file there.
        return service.admin("GET", "host/files/" + repo + "/" + name + "/f.txt", null).status() == 200;
    }

    // as the host's schedules call them
    private static void runJob(Runnable job) {
        // Runs the job through doAsSystem on the host's bridge, outside any HTTP request.
        service.server().bridge().doAsSystem(job);
    }

    private static BundleArtifactoryProducerBridge producer() {
        return service.server().context().getBean(BundleArtifactoryProducerBridge.class);
    }

    @Test
    void indexingJobIndexesVersionsCreatedWhileXrayWasOff() throws SQLException {
        assertEquals(BundleXrayTriggeringStatus.NOT_TRIGGERED, triggering("before"));

        runJob(producer()::indexBundles);

        assertEquals(BundleXrayTriggeringStatus.TRIGGERED, triggering("before"));
    }

    @Test
    void promotionWaitsForTheScanThenPassesTheGate() throws Exception {
        // Created with Xray on, so creation triggers indexing at once.
        version("gate");
        assertEquals(BundleXrayTriggeringStatus.TRIGGERED, triggering("gate"));

        // A synchronous promotion during the scan is still answered 201, but it is recorded as
        // SCANNING with results pending, and nothing reaches dev-local.
        service.admin("POST", RECORDS + "gate/1", "{\"environment\": \"DEV\"}").expect(201);
        assertEquals("SCANNING", promotion("gate", "DEV").get("status").asText());
        assertEquals("PENDING_RETRIEVAL", promotion("gate", "DEV").get("xray_retrieval_status").asText());
        assertFalse(promoted("dev-local", "gate"));

        // 1100 ms outlasts the one-second scan, so the PROD promotion meets a finished scan,
        // completes with results RECEIVED, and places the file.
        Thread.sleep(1100);
        service.admin("POST", RECORDS + "gate/1", "{\"environment\": \"PROD\"}").expect(201);
        assertEquals("COMPLETED", promotion("gate", "PROD").get("status").asText());
        assertEquals("RECEIVED", promotion("gate", "PROD").get("xray_retrieval_status").asText());
        assertTrue(promoted("prod-local", "gate"));
    }

    @Test
    void pendingPromotionsJobCompletesAnAsyncPromotionOnceScanned() throws Exception {
        version("waits");
        // async=true answers 200 at once; the loop then waits up to about five seconds for the
        // promotion to reach SCANNING.
        service.admin("POST", RECORDS + "waits/1?async=true", "{\"environment\": \"DEV\"}").expect(200);
        for (int i = 0; i < 50 && !"SCANNING".equals(promotion("waits", "DEV").get("status").asText()); i++) {
            Thread.sleep(100);
        }
        // This run comes before the scan ends, so the promotion must stay SCANNING; after the
        // wait, a second run completes it and places the file.
        runJob(producer()::handleXrayPendingPromotions);
        assertEquals("SCANNING", promotion("waits", "DEV").get("status").asText());

        Thread.sleep(1100);
        runJob(producer()::handleXrayPendingPromotions);

        assertEquals("COMPLETED", promotion("waits", "DEV").get("status").asText());
        assertTrue(promoted("dev-local", "waits"));
    }
}
