/*
 * Starts one service with two files deployed in generic-local and checks over HTTP a version built
 * from both, the refusals of calls without credentials or permission, and the JSON error body of a
 * 404.
 */
package org.artifactory.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service as the start command runs it: a version created over HTTP from deployed files, and the refusals. */
class StandinServerTest {
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("server");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void versionCreatedFromTwoFilesIsReadBack() {
        // The record names the admin as creator and counts both artifacts; the status reads
        // COMPLETED on the first query.
        service.createVersion("rb", "1.0", "generic-local/app/one.txt", "generic-local/app/two.txt").expect(201);

        var version = service.admin("GET", "v2/release_bundle/records/rb/1.0", null).expect(200).json();
        assertEquals("admin", version.get("created_by").asText());
        assertEquals(2, version.get("total_artifacts_count").asInt());
        var status = service.admin("GET", "v2/release_bundle/statuses/rb/1.0", null).expect(200).json();
        assertEquals("COMPLETED", status.get("status").asText());
    }

    @Test
    void callsWithoutCredentialsOrPermissionAreRefused() {
        // A call without an Authorization header is 401, while the reader is authenticated but may
        // not create, so 403.
        service.call(null, "GET", "v2/release_bundle/records/rb/1.0", null).expect(401);
        service.call(TestService.READER, "POST", "v2/release_bundle", """
                {"release_bundle_name": "rb", "release_bundle_version": "2.0", "source_type": "artifacts",
                 "source": {"artifacts": [{"path": "generic-local/app/one.txt"}]}}""").expect(403);
    }

    @Test
    void missingVersionAnswersTheErrorAsJson() {
        // 9.9 was never created; the error arrives as JSON whose first errors entry repeats the
        // status.
        var error = service.admin("GET", "v2/release_bundle/records/rb/9.9", null).expect(404).json();
        assertEquals(404, error.get("errors").get(0).get("status").asInt());
    }
}
