/*
 * Exercises the bundle-creation endpoint through a running service. A version can be built from
 * one `source` with a top-level `source_type`, or from a `sources` array whose entries each carry
 * their own type. start() deploys two generic files and creates version base/1.0 from the second
 * file, so a test can mix an artifact source with a release-bundle source. All tests share that
 * one service, and stop() closes it.
 */
package com.jalrenor.bh.resource.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BundleCreationHandler over HTTP: one `source` or several `sources`, each converted by its `source_type`. */
class BundleCreationHandlerTest {
    /**
     * One artifacts source naming one.txt. Combined with BUNDLES, which brings two.txt in through
     * base/1.0, it gives a version two distinct files.
     */
    private static final String ARTIFACTS = """
            {"source_type": "artifacts", "artifacts": [{"path": "generic-local/app/one.txt"}]}""";
    private static final String BUNDLES = """
            {"source_type": "release_bundles", "release_bundles": [{"release_bundle_name": "base", "release_bundle_version": "1.0"}]}""";
    private static TestService service;

    @BeforeAll
    static void start() throws InterruptedException {
        service = TestService.start("creation_handler");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
        // base/1.0 holds only two.txt, so a bundle source over it adds a different file from the
        // one ARTIFACTS adds.
        service.createVersion("base", "1.0", "generic-local/app/two.txt").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void sourcesOfTwoTypesMakeOneVersion() {
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "multi", "release_bundle_version": "1.0", "sources": [%s, %s]}"""
                .formatted(ARTIFACTS, BUNDLES)).expect(201);

        var version = service.admin("GET", "v2/release_bundle/records/multi/1.0", null).expect(200).json();
        // Each source contributes one artifact: one.txt directly and two.txt through base/1.0,
        // which makes a count of 2.
        assertEquals(2, version.get("total_artifacts_count").asInt());
        assertEquals("COMPLETED", service.admin("GET", "v2/release_bundle/statuses/multi/1.0", null).expect(200)
                .json().get("status").asText());
    }

    @Test
    void bothOrNeitherSourceFieldIsRefused() {
        var both = service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "both", "release_bundle_version": "1.0", "source_type": "artifacts",
                 "source": {"artifacts": [{"path": "generic-local/app/one.txt"}]}, "sources": [%s]}""".formatted(ARTIFACTS));
        // The body is passed as the assertion message, so a failed check shows the text the
        // service actually returned.
        assertTrue(both.expect(400).raw().body().contains("Both 'source' and 'sources'"), both.raw().body());
        var neither = service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "neither", "release_bundle_version": "1.0"}""");
        assertTrue(neither.expect(400).raw().body().contains("missing 'source' or 'sources'"), neither.raw().body());
    }

    @Test
    void sourceWithoutTypeOrContentIsRefused() {
        // A single `source` without a top-level `source_type` is refused.
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "untyped", "release_bundle_version": "1.0",
                 "source": {"artifacts": [{"path": "generic-local/app/one.txt"}]}}""").expect(400);
        // An empty `sources` array counts as having no source and is refused too.
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "empty", "release_bundle_version": "1.0", "sources": []}""").expect(400);
        // the source is converted by its type: an artifacts list under the type 'aql' is no valid AQL source
        service.admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "mistyped", "release_bundle_version": "1.0",
                 "sources": [{"source_type": "aql", "artifacts": [{"path": "generic-local/app/one.txt"}]}]}""").expect(400);
        // The refused request must leave no record behind, so looking the version up answers 404.
        service.admin("GET", "v2/release_bundle/records/mistyped/1.0", null).expect(404);
    }
}
