/*
 * Checks promotion behaviour by looking at which repositories end up holding the files. start()
 * creates src-local, dev-local and prod-local, tagged BUILD, DEV and PROD. The tests expect a
 * promotion to DEV or PROD to land in the repository tagged with that name. Each test creates its
 * own bundle name through version(), so promotion records never mix between tests. The helpers
 * wrap the promote request, file-existence checks, promotion listing, and a polling loop for async
 * jobs.
 */
package com.jalrenor.bh.resource.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.support.TestService;

import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Promoting, rolling back, deleting and querying promotions over HTTP, checked on where the artifacts are. */
class BundlePromotionJobsTest {
    private static final String RECORDS = "v2/promotion/records/";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("promotion_jobs");
        service.repository("src-local", "BUILD");
        service.repository("dev-local", "DEV");
        service.repository("prod-local", "PROD");
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /** Deploys src-local/{name}/f.txt and creates version {name}/1 of it (a draft when asked). */
    private static void version(String name, boolean draft) {
        // The file's content is the bundle name, and its path embeds that name, so each test's
        // file is distinct.
        service.admin("PUT", "host/files/src-local/" + name + "/f.txt", name).expect(201);
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "%s", "release_bundle_version": "1", "source_type": "artifacts", "draft": %s,
                 "source": {"artifacts": [{"path": "src-local/%s/f.txt"}]}}""".formatted(name, draft, name)).expect(201);
    }

    /**
     * Promotes {name}/1 with the given query string, which is empty or starts with '?', and
     * expects the given status. It returns created_millis, which later calls use to address that
     * promotion.
     */
    private static long promote(String name, String query, String environment, int status) {
        return service.admin("POST", RECORDS + name + "/1" + query, "{\"environment\": \"" + environment + "\"}")
                .expect(status).json().get("created_millis").asLong();
    }

    private static boolean exists(String repo, String name) {
        // Only a 200 counts, so any other status reads as "missing".
        return service.admin("GET", "host/files/" + repo + "/" + name + "/f.txt", null).status() == 200;
    }

    private static JsonNode promotions(String name) {
        return service.admin("GET", RECORDS + name + "/1", null).expect(200).json().get("promotions");
    }

    /**
     * Sleeps before each request and polls up to 100 times until done accepts the answer. The last
     * answer is returned even if done never held, so the caller's own checks decide the outcome.
     */
    private static JsonNode await(String path, Predicate<JsonNode> done) throws InterruptedException {
        JsonNode answer = null;
        for (int i = 0; i < 100 && (answer == null || !done.test(answer)); i++) {
            Thread.sleep(100);
            answer = service.admin("GET", path, null).expect(200).json();
        }
        return answer;
    }

    @Test
    void promoteCopiesSignsAndRecordsWithoutXray() {
        // The version is a draft and is still promoted.
        version("copy", true);
        long created = promote("copy", "", "PROD", 201);

        assertTrue(exists("prod-local", "copy"));
        // The default operation copies: the file is in prod-local and also still in src-local.
        assertTrue(exists("src-local", "copy"));
        var record = promotions("copy").get(0);
        assertEquals("COMPLETED", record.get("status").asText());
        // In this setup the record's xray_retrieval_status is NOT_APPLICABLE.
        assertEquals("NOT_APPLICABLE", record.get("xray_retrieval_status").asText());
        var promotion = service.admin("GET", RECORDS + "copy/1/" + created, null).expect(200).json();
        assertEquals("prod-local/copy/f.txt", promotion.get("artifacts").get(0).get("path").asText());
        // The promotion manifest is stored beside the version as
        // promotion-<created_millis>.json.evd and must carry at least one signature.
        var manifest = service.admin("GET", "host/files/release-bundles-v2/copy/1/promotion-" + created + ".json.evd",
                null).expect(200).json();
        assertFalse(manifest.get("signatures").isEmpty());
    }

    @Test
    void promoteAsyncThenMove() throws InterruptedException {
        version("move", false);
        // An async promotion answers 200 and still returns created_millis. The test then polls the
        // status endpoint until it reads COMPLETED.
        long created = promote("move", "?async=true", "DEV", 200);
        var status = await("v2/promotion/statuses/move/1/" + created, s -> "COMPLETED".equals(s.get("status").asText()));
        assertEquals("COMPLETED", status.get("status").asText());
        assertTrue(exists("dev-local", "move"));

        // A move from DEV to PROD removes the file from dev-local, and the second promotion record
        // carries MOVED.
        promote("move", "?operation=move", "PROD", 201);
        assertTrue(exists("prod-local", "move"));
        assertFalse(exists("dev-local", "move"));
        assertEquals("MOVED", promotions("move").get(1).get("status").asText());
    }

    @Test
    void keepRecordsAnApplicationPromotionWithoutArtifacts() {
        version("keep", false);
        // keep is refused here, before the version has any earlier promotion.
        service.admin("POST", RECORDS + "keep/1?operation=keep&app_trust=true", "{\"environment\": \"DEV\"}").expect(400);
        promote("keep", "?app_trust=true", "DEV", 201);
        // keep records PROD without copying: prod-local stays empty, and the recorded artifact
        // path is the one in dev-local.
        long kept = promote("keep", "?operation=keep&app_trust=true", "PROD", 201);

        assertFalse(exists("prod-local", "keep"));
        var promotion = service.admin("GET", RECORDS + "keep/1/" + kept, null).expect(200).json();
        assertEquals("dev-local/keep/f.txt", promotion.get("artifacts").get(0).get("path").asText());
        // keep without app_trust=true is refused, even now that a DEV promotion exists.
        service.admin("POST", RECORDS + "keep/1?operation=keep", "{\"environment\": \"PROD\"}").expect(400);
    }

    @Test
    void promoteFromLatestStageCopiesThePreviousStageFilesWithEvidence() {
        service.admin("PUT", "host/files/src-local/latest/a.txt", "a").expect(201);
        service.admin("PUT", "host/files/src-local/latest/b.txt", "b").expect(201);
        service.createVersion("latest", "1", "src-local/latest/a.txt", "src-local/latest/b.txt").expect(201);
        promote("latest", "", "DEV", 201);
        // Only a.txt in dev-local gets evidence.
        service.attachEvidence("dev-local/latest/a.txt").expect(201);

        // Promotion takes the DEV stage's files. b.txt arrives as mapped/b.txt through the
        // mapping. a.txt, the file with evidence, arrives under its old path, latest/a.txt.
        service.admin("POST", RECORDS + "latest/1?promote_from_latest_stage=true", """
                {"environment": "PROD", "modifications": {"mappings": [{"input": "latest/(.*)", "output": "mapped/$1"}]}}""")
                .expect(201);
        assertEquals(200, service.admin("GET", "host/files/prod-local/mapped/b.txt", null).status());
        assertEquals(200, service.admin("GET", "host/files/prod-local/latest/a.txt", null).status());
        assertEquals(404, service.admin("GET", "host/files/prod-local/latest/b.txt", null).status());
    }

    @Test
    void rollbackOfAMoveBringsTheArtifactsBack() {
        version("back", false);
        promote("back", "", "DEV", 201);
        promote("back", "?operation=move", "PROD", 201);

        // Rolling back from PROD after the move reports DEV as the environment rolled back to. The
        // file goes back to dev-local, and only the DEV record remains, with status COMPLETED.
        var rollback = service.admin("POST", "v2/promotion/rollback/back/1?from_environment=PROD", null).expect(201).json();
        assertEquals("DEV", rollback.get("rollback_to_environment").asText());
        assertFalse(exists("prod-local", "back"));
        assertTrue(exists("dev-local", "back"));
        assertEquals(1, promotions("back").size());
        assertEquals("COMPLETED", promotions("back").get(0).get("status").asText());
    }

    @Test
    void rollbackAsync() throws InterruptedException {
        version("backasync", false);
        promote("backasync", "", "PROD", 201);

        // This rollback names the stage with from_stage instead of from_environment. It is async,
        // so it answers 200 and the test polls until the promotion list is empty.
        service.admin("POST", "v2/promotion/rollback/backasync/1?from_stage=PROD&async=true", null).expect(200);
        var list = await(RECORDS + "backasync/1", p -> p.get("total").asInt() == 0);
        assertEquals(0, list.get("total").asInt());
        assertFalse(exists("prod-local", "backasync"));
    }

    @Test
    void deletePromotionSyncAndAsync() throws InterruptedException {
        version("del", false);
        long dev = promote("del", "", "DEV", 201);
        long prod = promote("del", "", "PROD", 201);

        // Deleting the DEV promotion removes its copy in dev-local and leaves the PROD record in
        // place.
        service.admin("DELETE", RECORDS + "del/1/" + dev, null).expect(204);
        assertFalse(exists("dev-local", "del"));
        assertEquals(1, promotions("del").size());

        service.admin("DELETE", RECORDS + "del/1/" + prod + "?async=true", null).expect(200);
        // The loop's result is not checked here; the assertions after it show whether the deletion
        // finished.
        await(RECORDS + "del/1", p -> p.get("total").asInt() == 0);
        assertFalse(exists("prod-local", "del"));
        service.admin("GET", RECORDS + "del/1/" + prod, null).expect(404);
    }

    @Test
    void promotionsAreListedByBundleVersionArtifactAndEnvironment() {
        version("query", false);
        promote("query", "", "DEV", 201);
        long prod = promote("query", "", "PROD", 201);

        // filter_by=PR matches PROD and not DEV, so only one promotion is listed.
        var byBundle = service.admin("GET", RECORDS + "query?filter_by=PR", null).expect(200).json();
        assertEquals(1, byBundle.get("total").asInt());
        assertEquals("PROD", byBundle.get("promotions").get(0).get("environment").asText());
        // Sorted by environment ascending, DEV comes first, so offset 1 with limit 1 returns PROD
        // while total stays 2.
        var page = service.admin("GET", RECORDS + "query/1?include=messages&order_by=environment&order_asc=true&offset=1&limit=1",
                null).expect(200).json();
        assertEquals(2, page.get("total").asInt());
        assertEquals("PROD", page.get("promotions").get(0).get("environment").asText());

        // Looking up by the artifact path in prod-local finds the PROD promotion, identified by
        // its created_millis.
        var byArtifact = service.admin("GET", "v2/promotion/prod-local/query/f.txt", null).expect(200).json();
        assertEquals(prod, byArtifact.get("promotions").get(0).get("created_millis").asLong());
        var byEnvironment = service.admin("GET", "v2/promotion/release-bundles-by-environment/PROD?order_by=release_bundle_semver",
                null).expect(200).json();
        assertTrue(byEnvironment.get("promotions").findValuesAsText("release_bundle_name").contains("query"));
    }

    @Test
    void refusedPromotionsAndRollbacks() throws InterruptedException {
        version("refused", false);
        // QA is not one of the environments tagged on the repositories in start(), and a promotion
        // there is refused with 400.
        service.admin("POST", RECORDS + "refused/1", "{\"environment\": \"QA\"}").expect(400);
        service.call(TestService.READER, "POST", RECORDS + "refused/1", "{\"environment\": \"PROD\"}").expect(403);
        // Rolling back from PROD is refused for a version that was never promoted there.
        service.admin("POST", "v2/promotion/rollback/refused/1?from_stage=PROD", null).expect(400);

        // An async creation from a file that does not exist answers 200 but ends FAILED, and a
        // failed version cannot be promoted.
        service.admin("POST", "v2/release_bundle?async=true", """
                {"release_bundle_name": "failed", "release_bundle_version": "1", "source_type": "artifacts",
                 "source": {"artifacts": [{"path": "src-local/missing.txt"}]}}""").expect(200);
        await("v2/release_bundle/statuses/failed/1", s -> "FAILED".equals(s.get("status").asText()));
        service.admin("POST", RECORDS + "failed/1", "{\"environment\": \"PROD\"}").expect(400);
    }
}
