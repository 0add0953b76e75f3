/*
 * Sends create requests as the admin over HTTP to one service, then checks the status and error
 * text, and that a refused request leaves no version record behind. Setup prepares a generic local
 * repository holding app/one.txt, a buildinfo local repository holding b/1-1.json, and a remote
 * repository given app/one.txt through the host's file call. The three item requests therefore
 * differ only in their source repository.
 */
package com.jalrenor.bh.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A create request over HTTP: BundleApiInputValidator refuses a bad body and lets a good one through;
 * BundleSourceRepositoryValidator refuses items from a remote or a build-info repository.
 */
class BundleApiInputValidatorTest {
    /**
     * Name, version and one artifact path are substituted as given, so an empty or blank value
     * reaches the validator unchanged.
     */
    private static final String CREATE = """
            {"release_bundle_name": "%s", "release_bundle_version": "%s", "source_type": "artifacts",
             "source": {"artifacts": [{"path": "%s"}]}}""";
    private static TestService service;

    @BeforeAll
    static void start() throws InterruptedException {
        service = TestService.start("api_input_validator");
        service.deploy("generic-local", "generic", "app/one.txt", "one");
        service.deploy("builds-local", "buildinfo", "b/1-1.json", "{}");
        // The remote repository's creation answer is not checked; only the file stored into it
        // next must answer 201.
        service.admin("PUT", "host/repositories/generic-remote?packageType=generic&repoType=REMOTE", null);
        service.admin("PUT", "host/files/generic-remote/app/one.txt", "one").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void goodRequestIsAccepted() {
        service.admin("POST", "v2/release_bundle", CREATE.formatted("good", "1.0", "generic-local/app/one.txt")).expect(201);
    }

    @Test
    void blankNameOrVersionIsRefused() {
        // The refusal text names the field, and the body is passed as the assertion message so a
        // failure shows the whole answer.
        var noName = service.admin("POST", "v2/release_bundle", CREATE.formatted("", "1.0", "generic-local/app/one.txt"));
        assertTrue(noName.expect(400).raw().body().contains("'release_bundle_name' must be non-blank"), noName.raw().body());
        var noVersion = service.admin("POST", "v2/release_bundle", CREATE.formatted("bad", " ", "generic-local/app/one.txt"));
        assertTrue(noVersion.expect(400).raw().body().contains("'release_bundle_version' must be non-blank"), noVersion.raw().body());
        // An empty artifacts list is refused too; the GET then answers 404, showing that none of
        // the refused attempts stored bad 1.0.
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "bad", "release_bundle_version": "1.0", "source_type": "artifacts",
                 "source": {"artifacts": []}}""").expect(400);
        service.admin("GET", "v2/release_bundle/records/bad/1.0", null).expect(404);
    }

    @Test
    void itemsFromRemoteOrBuildInfoRepositoriesAreRefused() {
        var remote = service.admin("POST", "v2/release_bundle", CREATE.formatted("remote", "1.0", "generic-remote/app/one.txt"));
        // The remote item is refused by repository type and the build-info item by package type,
        // each with its own message.
        assertTrue(remote.expect(400).raw().body().contains("unsupported repository type: REMOTE"), remote.raw().body());
        var buildInfo = service.admin("POST", "v2/release_bundle", CREATE.formatted("builds", "1.0", "builds-local/b/1-1.json"));
        assertTrue(buildInfo.expect(400).raw().body().contains("package type: buildinfo"), buildInfo.raw().body());
        service.admin("GET", "v2/release_bundle/records/remote/1.0", null).expect(404);
    }
}
