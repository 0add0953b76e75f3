/*
 * Starts one service with a deployed file, a PROD repository and version rb 1.0 promoted to PROD.
 * Storage events are then driven through the host's file API by copying that version's manifests
 * under other version numbers, deleting manifests and files, and deleting a repository. Effects
 * are checked through the status and audit endpoints and through the HTTP codes the host returns
 * when a listener refuses a change.
 */
package com.jalrenor.bh.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.bh.support.TestService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The producer bridge's storage events, fired by the host stand-in's own file and repository calls. */
class BundleStorageEventsTest {
    private static final String VERSION = "release-bundles-v2/rb/1.0/";
    // a distribution manifest as a federation member writes it (only the predicate is read)
    private static final String DISTRIBUTION = """
            {"payloadType": "application/vnd.in-toto+json", "signatures": [], "payload": "%s"}""".formatted(
            Base64.getEncoder().encodeToString("""
                    {"predicate": {"timestamp": "2026-01-01T10:00:00.000Z", "createdBy": "admin",
                     "serviceId": "jfrt@remote", "target": {"name": "edge1"}}}""".getBytes(StandardCharsets.UTF_8)));
    private static TestService service;
    /**
     * File name of the promotion manifest, built from the promotion's created_millis; for example,
     * 1700000000000 gives promotion-1700000000000.json.evd.
     */
    private static String promotionManifest;

    @BeforeAll
    static void start() {
        service = TestService.start("storage_events");
        service.deploy("generic-local", "generic", "app/a.txt", "a");
        service.repository("prod-local", "PROD");
        service.createVersion("rb", "1.0", "generic-local/app/a.txt").expect(201);
        // A synchronous promotion, so its manifest already exists when the tests start.
        long created = service.admin("POST", "v2/promotion/records/rb/1.0?async=false", "{\"environment\": \"PROD\"}")
                .expect(201).json().get("created_millis").asLong();
        promotionManifest = "promotion-" + created + ".json.evd";
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    // Deploys the manifests of rb 1.0 (and a distribution manifest) as the mirror of version rb/{version}
    private static void mirror(String version) {
        String target = "host/files/release-bundles-v2/rb/" + version + "/";
        // Each manifest of 1.0 is read and written unchanged under the new version folder; a
        // different version number per test keeps the tests from sharing records.
        service.admin("PUT", target + "release-bundle.json.evd", read(VERSION + "release-bundle.json.evd")).expect(201);
        service.admin("PUT", target + promotionManifest, read(VERSION + promotionManifest)).expect(201);
        service.admin("PUT", target + "distribution-jfrt@edge1.json.evd", DISTRIBUTION).expect(201);
    }

    private static String read(String repoPath) {
        return service.admin("GET", "host/files/" + repoPath, null).expect(200).raw().body();
    }

    private static List<String> auditTypes(String version) {
        var audits = service.admin("GET", "v2/audit/rb/" + version, null).expect(200).json();
        // Collects every subject_type value anywhere in the audit JSON and sorts the values, so
        // comparisons do not depend on audit order.
        return StreamSupport.stream(audits.findValues("subject_type").spliterator(), false)
                .map(node -> node.asText()).sorted().toList();
    }

    @Test
    void deletingARepositoryThatHoldsVersionsIsRefused() {
        // The repository still holds rb 1.0, so the delete is refused with 403.
        service.admin("DELETE", "host/files/release-bundles-v2", null).expect(403);
    }

    @Test
    void mirroredManifestsCreateTheRecordAndItsAudits() {
        // Three manifests yield a COMPLETED record and one audit for each subject type.
        mirror("2.0");

        assertEquals("COMPLETED", service.admin("GET", "v2/release_bundle/statuses/rb/2.0", null).expect(200)
                .json().get("status").asText());
        assertEquals(List.of("CREATION", "DISTRIBUTION", "PROMOTION"), auditTypes("2.0"));
    }

    @Test
    void deletingMirroredManifestsAuditsThemAndTheBundleManifestRemovesTheRecord() {
        mirror("3.0");
        // Deleting the promotion and distribution manifests adds one delete audit each, next to
        // the three audits from mirroring.
        service.admin("DELETE", "host/files/release-bundles-v2/rb/3.0/" + promotionManifest, null).expect(204);
        service.admin("DELETE", "host/files/release-bundles-v2/rb/3.0/distribution-jfrt@edge1.json.evd", null).expect(204);

        assertEquals(List.of("CREATION", "DISTRIBUTION", "PROMOTION", "PROMOTION_DELETE", "REMOTE_DELETE"),
                auditTypes("3.0"));
        // Deleting the bundle manifest removes the whole record, so its status then returns 404.
        service.admin("DELETE", "host/files/release-bundles-v2/rb/3.0/release-bundle.json.evd", null).expect(204);
        service.admin("GET", "v2/release_bundle/statuses/rb/3.0", null).expect(404);
    }

    @Test
    void deletingAFileThatAnImmutablePromotionUsesIsRefused() throws Exception {
        // environment promotions are mutable (their files may be deleted); distribution promotions are not
        service.server().bridge().getJdbcHelper().executeUpdate(
                "UPDATE release_bundle_promotion_item SET mutable = 0 WHERE repository_path = 'prod-local/app/a.txt'");

        // With mutable set to 0 on the promoted copy, the delete is refused with 409 and the file
        // can still be read.
        service.admin("DELETE", "host/files/prod-local/app/a.txt", null).expect(409);
        service.admin("GET", "host/files/prod-local/app/a.txt", null).expect(200);
    }
}
