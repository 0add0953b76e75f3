/*
 * Tests the configuration, signing key, build relation, environment and source build endpoints on
 * one shared test service. The setup uploads two files, registers build b1 number 1 with module
 * m1, whose artifact and dependency carry sha256 values, and creates bundle rb 1.0.0 from that
 * build, giving the relation and source build queries data to find. The admin-only endpoints are
 * also called as TestService.READER to check that they are refused.
 */
package com.jalrenor.bh.resource.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The configuration, signing keys, build relations, environments and a source build. */
class BundleUtilsJobsTest {
    private static final String RB = "v2/release_bundle";
    /**
     * These values fill the sha256 fields of the build's artifact (ONE) and dependency (TWO).
     */
    private static final String ONE = "7692c3ad3540bb803c020b3aee66cd8887123234ea0c6e7143c0add73ff431ed";
    private static final String TWO = "3fc4ccfe745870e2c0d99f71f30ff0656c8dedd41cc1d7d3d376b0dbe685e2f3";
    /**
     * The build's start time, which the source build endpoint takes as a path segment after the
     * build name and number.
     */
    private static final String STARTED = "2026-01-01T10:00:00.000Z";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("utils_jobs");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
        // The build must be registered before the bundle at the next step can name b1/1 as its
        // source.
        service.admin("PUT", "host/builds", """
                {"name": "b1", "number": "1", "started": "%s", "modules": [{"id": "m1", "type": "generic",
                 "artifacts": [{"name": "one.txt", "path": "app/one.txt", "sha256": "%s"}],
                 "dependencies": [{"id": "two.txt", "sha256": "%s"}]}]}""".formatted(STARTED, ONE, TWO)).expect(201);
        // The create request names no signing key, and signingKeysListTheVersionsKey expects the
        // version to be associated with default-signing-key.
        service.admin("POST", RB, """
                {"release_bundle_name": "rb", "release_bundle_version": "1.0.0", "source_type": "builds",
                 "source": {"builds": [{"build_name": "b1", "build_number": "1"}]}}""").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void configurationIsReadByAnAdmin() {
        // Only the presence of cleanup_cron_schedule is checked, not its value.
        assertTrue(service.admin("GET", RB + "/config", null).expect(200).json().has("cleanup_cron_schedule"));
    }

    @Test
    void signingKeysListTheVersionsKey() {
        var key = service.admin("GET", RB + "/signing_keys?release_bundle_name=rb", null).expect(200).json().get("signing_keys").get(0);
        assertEquals("default-signing-key", key.get("name").asText());
        assertTrue(key.get("is_associated").asBoolean());
    }

    @Test
    void bundlesMadeFromABuildAreListed() {
        var names = service.admin("GET", RB + "/relations/builds/b1", null).expect(200).json().get("release_bundle_names");
        assertEquals("rb", names.get(0).asText());
    }

    @Test
    void environmentsOfTheProjectAndAllAreListed() {
        // Both lists are compared as JSON text, so the order DEV then PROD is part of the
        // assertion.
        assertEquals("[\"DEV\",\"PROD\"]", service.call(TestService.READER, "GET", RB + "/environments", null).expect(200).json().get("environments").toString());
        assertEquals("[\"DEV\",\"PROD\"]", service.admin("GET", RB + "/environments/all", null).expect(200).json().get("environments").toString());
    }

    @Test
    void environmentOfAStageShowsItsTargetRepositories() {
        var env = service.admin("GET", RB + "/environments/rb/1.0.0/DEV", null).expect(200).json();
        // Promotion to DEV targets generic-local, so no target repository is reported missing.
        assertEquals("generic-local", env.get("repository_groups").get(0).get("repository_keys").get(0).asText());
        assertEquals(false, env.get("is_missing_target_repositories").asBoolean());
    }

    @Test
    void sourceBuildShowsModulesAndFiles() {
        // include_dependencies=true is what puts the dependencies list into the module.
        var module = service.admin("GET", RB + "/builds/b1/1/" + STARTED + "?include_dependencies=true", null)
                .expect(200).json().get("modules").get(0);
        assertEquals("m1", module.get("id").asText());
        assertEquals("generic-local/app/one.txt", module.get("artifacts").get(0).get("path").asText());
        // The dependency was registered with only an id and a sha256, yet it is reported with a
        // repository path.
        assertEquals("generic-local/app/two.txt", module.get("dependencies").get(0).get("path").asText());
    }

    @Test
    void plainUserOnAdminEndpointsAndAMissingBuildAreRefused() {
        service.call(TestService.READER, "GET", RB + "/config", null).expect(403);
        service.call(TestService.READER, "GET", RB + "/environments/all", null).expect(403);
        // An unknown build answers 404 for an admin too, so this refusal is not about permissions.
        service.admin("GET", RB + "/builds/nob/1/" + STARTED, null).expect(404);
    }
}
