/*
 * Tests tag, copy and delete operations on release bundle versions, all on one service built in
 * start(). That service holds versions rb/1, rb/2 and rb/3, each with generic-local app/one.txt
 * and app/two.txt, plus prod, backup and dev repositories that start without files. Each test
 * works on its own version: tagging and copying use 1, deletion uses 2 plus a separate rb-d, and
 * promotion followed by deletion uses 3. Async operations answer 200, and their effect is checked
 * by polling host files through awaitFile.
 */
package com.jalrenor.bh.resource.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.support.TestService;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Setting and removing a tag, copying a version's artifacts, deleting a version, and their refusals. */
class BundleTagCopyDeleteJobsTest {
    private static final String RB = "v2/release_bundle";
    private static TestService service;

    @BeforeAll
    static void start() throws IOException, InterruptedException {
        // The deleter user may read and delete under release-bundles-v2 and may read dev-local. It
        // is given no delete right on dev-local, and the promoted-version test depends on that.
        service = TestService.startWithUser("tag_copy_delete_jobs", "deleter", "read:release-bundles-v2/**,delete:release-bundles-v2/**,read:dev-local/**");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
        // These calls pass no path and content pairs, so the three repositories start empty.
        service.deploy("prod-local", "generic");
        service.deploy("backup-local", "generic");
        service.deploy("dev-local", "generic");
        for (String version : List.of("1", "2", "3")) {
            service.admin("POST", RB, """
                    {"release_bundle_name": "rb", "release_bundle_version": "%s", "source_type": "artifacts",
                     "source": {"artifacts": [{"path": "generic-local/app/one.txt"}, {"path": "generic-local/app/two.txt"}]}}"""
                    .formatted(version)).expect(201);
        }
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Returns the release_bundle_version of each rb record that matches the query string. The
     * query must be empty or start with '?'.
     */
    private static List<String> versions(String query) {
        return service.admin("GET", RB + "/records/rb" + query, null).expect(200).json()
                .get("release_bundles").findValuesAsText("release_bundle_version");
    }

    /**
     * Returns only the status code, so a 404 reads as "absent" instead of failing the test.
     */
    private static int file(String repoPath) {
        return service.admin("GET", "host/files/" + repoPath, null).status();
    }

    /** Waits up to 10 s for the host file's status to become the one expected. */
    private static void awaitFile(String repoPath, int status) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart. The final assertion fails if the expected status
        // never arrived.
        for (int i = 0; i < 100 && file(repoPath) != status; i++) {
            Thread.sleep(100);
        }
        assertEquals(status, file(repoPath));
    }

    /** Record, manifest and artifacts gone (waiting for an async deletion). */
    private static void assertDeleted(String nameAndVersion) throws InterruptedException {
        // The manifest evidence is polled first, because deletion may be async. Once it is gone,
        // the artifact and the record are each checked once.
        awaitFile("release-bundles-v2/" + nameAndVersion + "/release-bundle.json.evd", 404);
        assertEquals(404, file("release-bundles-v2/" + nameAndVersion + "/artifacts/generic/app/one.txt"));
        service.admin("GET", RB + "/records/" + nameAndVersion, null).expect(404);
    }

    @Test
    void tagIsSetListedAndRemoved() {
        JsonNode tagged = service.admin("PUT", RB + "/records/rb/1/tag", "{\"tag\": \"rc1\"}").expect(200).json();
        assertEquals("rc1", tagged.get("tag").asText());
        assertEquals(List.of("1"), versions("?tag=rc1"));

        service.admin("DELETE", RB + "/records/rb/1/tag", null).expect(204);
        // Once the tag is removed, the tag filter matches nothing.
        assertEquals(List.of(), versions("?tag=rc1"));
    }

    @Test
    void artifactsAreCopiedSyncAndAsync() throws InterruptedException {
        JsonNode copied = service.admin("POST", RB + "/records/rb/1/copy", "{\"target_repositories\": [\"prod-local\"]}")
                .expect(201).json();
        assertEquals("prod-local", copied.get("target_repositories").get(0).asText());
        // The copy keeps each path inside its repository: generic-local/app/one.txt arrives at
        // prod-local/app/one.txt with the content "one".
        assertEquals("one", service.admin("GET", "host/files/prod-local/app/one.txt", null).expect(200).raw().body());

        // An async copy answers 200 instead of 201. The test knows it is done when two.txt appears
        // in backup-local.
        service.admin("POST", RB + "/records/rb/1/copy?async=true", "{\"target_repositories\": [\"backup-local\"]}").expect(200);
        awaitFile("backup-local/app/two.txt", 200);
    }

    @Test
    void versionIsDeletedSyncAndAsync() throws InterruptedException {
        // rb-d is a separate bundle, so the async deletion leaves rb's versions alone.
        service.admin("POST", RB, """
                {"release_bundle_name": "rb-d", "release_bundle_version": "1", "source_type": "artifacts",
                 "source": {"artifacts": [{"path": "generic-local/app/one.txt"}]}}""").expect(201);
        // Confirms the manifest exists before the delete, so the later 404 shows that the delete
        // removed it.
        assertEquals(200, file("release-bundles-v2/rb/2/release-bundle.json.evd"));
        service.admin("DELETE", RB + "/records/rb/2", null).expect(204);
        assertDeleted("rb/2");

        service.admin("DELETE", RB + "/records/rb-d/1?async=true", null).expect(200);
        assertDeleted("rb-d/1");
    }

    @Test
    void promotedVersionIsKeptWhenItsPromotedArtifactsMayNotBeDeleted() throws InterruptedException {
        // Promoting to DEV, limited to dev-local, puts a copy of the files there.
        service.admin("POST", "v2/promotion/records/rb/3", "{\"environment\": \"DEV\", \"included_repository_keys\": [\"dev-local\"]}")
                .expect(201);
        // deleter has no delete right on dev-local, so deleting the promoted version is refused.
        // The version is left in DELETION_FAILED and the promoted copy stays in place.
        service.call("deleter", "DELETE", RB + "/records/rb/3", null).expect(403);
        assertEquals(List.of("DELETION_FAILED"), service.admin("GET", RB + "/records/rb?filter_by=3", null).expect(200).json()
                .findValuesAsText("status"));
        assertEquals(200, file("dev-local/app/one.txt"));

        // Admin deletion removes the version together with its promoted file in dev-local.
        service.admin("DELETE", RB + "/records/rb/3", null).expect(204);
        assertDeleted("rb/3");
        assertEquals(404, file("dev-local/app/one.txt"));
    }
}
