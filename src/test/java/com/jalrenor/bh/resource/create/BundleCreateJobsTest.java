/*
 * Drives bundle-version creation through the HTTP API against one shared TestService. The service
 * is seeded once with generic, virtual and maven repositories and with a build whose artifact and
 * dependency checksums match deployed files. Each success test creates a uniquely named version
 * and checks it with stored(), which confirms status, signature and copied files. The failure
 * tests check status codes, error text and the FAILED status left behind. The names must stay
 * distinct across tests because they all share the one service and every version is "1".
 */
package com.jalrenor.bh.resource.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.support.TestService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.artifactory.standin.StandinCrypto;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Creating and editing bundle versions over HTTP, each checked on the stored result, and their error paths. */
class BundleCreateJobsTest {
    /**
     * Base path shared by create, status, signature, record, finalize and demo calls.
     */
    private static final String RB = "v2/release_bundle";
    /**
     * Artifact item for a file that user dev may read. It is reused as the smallest valid source.
     */
    private static final String ONE = "{\"path\": \"generic-local/app/one.txt\"}";
    private static TestService service;

    @BeforeAll
    static void start() throws IOException {
        // User dev may read generic-local and release-bundles-v2 and may write release-bundles-v2,
        // but has no grant on secret-local, which unreadableSourcePathIsRefused relies on.
        service = TestService.startWithUser("create_jobs", "dev", "read:generic-local/**,read:release-bundles-v2/**,write:release-bundles-v2/**");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two", "lib/dep.jar", "dep");
        service.deploy("secret-local", "generic", "s.txt", "secret");
        // A virtual repository over generic-local, so a path through it resolves to a
        // generic-local file.
        service.admin("PUT", "host/repositories/generic-virtual",
                "{\"packageType\": \"generic\", \"repoType\": \"VIRTUAL\", \"repositories\": [\"generic-local\"]}").expect(201);
        service.deploy("maven-local", "maven", "com/acme/lib/1.0/lib-1.0.pom", "<project/>", "com/acme/lib/1.0/lib-1.0.jar", "jar");
        // The build lists one.txt as a module artifact and dep.jar as a dependency by SHA-256 of
        // their deployed contents. Builds sources are expected to match them by checksum: without
        // dependencies only app/one.txt, with them lib/dep.jar as well.
        service.admin("PUT", "host/builds", """
                {"name": "b1", "number": "1", "started": "2026-01-01T10:00:00.000+0000", "modules": [{"id": "m1",
                 "artifacts": [{"name": "one.txt", "sha256": "%s"}], "dependencies": [{"id": "dep.jar", "sha256": "%s"}]}]}"""
                .formatted(DigestUtils.sha256Hex("one"), DigestUtils.sha256Hex("dep"))).expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Wraps extra JSON members, given without braces, into a request body for version "1" of the
     * named bundle.
     */
    private static String body(String name, String extra) {
        return "{\"release_bundle_name\": \"" + name + "\", \"release_bundle_version\": \"1\", " + extra + "}";
    }

    /**
     * Builds the single-source members for an artifacts source. Each item is a JSON object string,
     * and the items are joined with commas.
     */
    private static String artifacts(String... items) {
        return "\"source_type\": \"artifacts\", \"source\": {\"artifacts\": [" + String.join(",", items) + "]}";
    }

    /**
     * Creates a version as admin. The caller checks the status code it expects.
     */
    private static TestService.Response create(String name, String extra) {
        return service.admin("POST", RB, body(name, extra));
    }

    /** The stored version's paths, after checking it is COMPLETED, signed with the stand-in's key and copied. */
    private static List<String> stored(String name) {
        // The version must be COMPLETED before the signature and record are read. A pending or
        // failed version stops the test here.
        JsonNode status = service.admin("GET", RB + "/statuses/" + name + "/1", null).expect(200).json();
        assertEquals("COMPLETED", status.get("status").asText());
        JsonNode envelope = service.admin("GET", RB + "/signatures/" + name + "/1", null).expect(200).json();
        // The stored signature envelope is checked against StandinCrypto's default key, which is
        // taken from the running server's context.
        service.server().context().getBean(StandinCrypto.class)
                .verifySignature(new ObjectMapper().convertValue(envelope, Envelope.class), StandinCrypto.DEFAULT_KEY_NAME);
        List<String> paths = new ArrayList<>();
        for (JsonNode artifact : service.admin("GET", RB + "/records/" + name + "/1", null).expect(200).json().get("artifacts")) {
            paths.add(artifact.get("path").asText());
            // Each record entry must also exist as a copied file under
            // release-bundles-v2/<name>/1/artifacts/<package_type>/<path>.
            service.admin("GET", "host/files/release-bundles-v2/" + name + "/1/artifacts/"
                    + artifact.get("package_type").asText() + "/" + artifact.get("path").asText(), null).expect(200);
        }
        // Sorted so that the comparisons do not depend on the order the record lists artifacts in.
        return paths.stream().sorted().toList();
    }

    @Test
    void fromBuildsWithAndWithoutDependencies() {
        create("builds", "\"source_type\": \"builds\", \"source\": {\"builds\": [{\"build_name\": \"b1\", \"build_number\": \"1\"}]}").expect(201);
        assertEquals(List.of("app/one.txt"), stored("builds"));
        // Same build with include_dependencies, so the dependency matched by checksum is added.
        create("builds-deps", "\"source_type\": \"builds\", \"source\": {\"builds\": [{\"build_name\": \"b1\", \"build_number\": \"1\", "
                + "\"include_dependencies\": true}]}").expect(201);
        assertEquals(List.of("app/one.txt", "lib/dep.jar"), stored("builds-deps"));
    }

    @Test
    void fromArtifactsWithMatchingSha256() {
        // The given sha256 equals the deployed content's digest, so the checksum check passes.
        create("artifacts", artifacts("{\"path\": \"generic-local/app/two.txt\", \"sha256\": \"" + DigestUtils.sha256Hex("two") + "\"}"))
                .expect(201);
        assertEquals(List.of("app/two.txt"), stored("artifacts"));
    }

    @Test
    void fromAql() {
        // The AQL query is escaped twice, once for the Java string and once for the JSON string.
        // The service receives items.find with repo and path conditions that select the app
        // folder's two files.
        create("aql", "\"source_type\": \"aql\", \"source\": {\"aql\": \"items.find({\\\"repo\\\": \\\"generic-local\\\", \\\"path\\\": \\\"app\\\"})\"}")
                .expect(201);
        assertEquals(List.of("app/one.txt", "app/two.txt"), stored("aql"));
    }

    @Test
    void fromReleaseBundles() {
        create("bundle-source", artifacts(ONE)).expect(201);
        // A release_bundles source copies the items of the version created just before. That
        // version must already exist as COMPLETED.
        create("bundles", "\"source_type\": \"release_bundles\", \"source\": {\"release_bundles\": "
                + "[{\"release_bundle_name\": \"bundle-source\", \"release_bundle_version\": \"1\"}]}").expect(201);
        assertEquals(List.of("app/one.txt"), stored("bundles"));
        // a source bundle whose name holds the artifacts folder's name keeps its items' paths
        create("my-artifacts", artifacts(ONE)).expect(201);
        // The source name "my-artifacts" contains the artifacts folder name, and the item paths
        // must still come through unchanged.
        create("from-my-artifacts", "\"source_type\": \"release_bundles\", \"source\": {\"release_bundles\": "
                + "[{\"release_bundle_name\": \"my-artifacts\", \"release_bundle_version\": \"1\"}]}").expect(201);
        assertEquals(List.of("app/one.txt"), stored("from-my-artifacts"));
    }

    @Test
    void fromPackages() {
        // Maven package com.acme:lib 1.0 resolves to both its pom and jar. They are listed sorted,
        // so the jar comes first.
        create("packages", "\"source_type\": \"packages\", \"source\": {\"packages\": [{\"package_name\": \"com.acme:lib\", "
                + "\"package_version\": \"1.0\", \"package_type\": \"maven\", \"repository_key\": \"maven-local\"}]}").expect(201);
        assertEquals(List.of("com/acme/lib/1.0/lib-1.0.jar", "com/acme/lib/1.0/lib-1.0.pom"), stored("packages"));
    }

    @Test
    void fromMixedSourcesWithFilters() {
        create("mixed", """
                "sources": [{"source_type": "builds", "builds": [{"build_name": "b1", "build_number": "1", "include_dependencies": true}]},
                            {"source_type": "artifacts", "artifacts": [{"path": "generic-local/app/two.txt"}]}],
                "filters": {"included": [{"path": "generic-local/**"}], "excluded": [{"path": "generic-local/lib/**"}]}""").expect(201);
        assertEquals(List.of("app/one.txt", "app/two.txt"), stored("mixed"));
    }

    @Test
    void asynchronouslyUntilCompleted() throws InterruptedException {
        // An async create answers 200 rather than 201 and finishes in the background.
        service.admin("POST", RB + "?async=true", body("async", artifacts(ONE))).expect(200);
        // Polls status up to 50 times at 100 ms, about five seconds, until COMPLETED. stored()
        // fails afterwards if the status never got there.
        for (int i = 0; i < 50 && !"COMPLETED".equals(service.admin("GET", RB + "/statuses/async/1", null).json().path("status").asText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("app/one.txt"), stored("async"));
    }

    @Test
    void dryRunPreviewsAndStoresNothing() {
        // A dry run answers with a preview holding a summary count and full repo-prefixed paths.
        JsonNode preview = service.admin("POST", RB + "?dry_run=true", body("dry", artifacts(ONE))).expect(200).json();
        assertEquals(1, preview.get("summary").get("artifact_count").asInt());
        assertEquals("generic-local/app/one.txt", preview.get("artifacts").get(0).get("path").asText());
        // No record may exist after the dry run.
        service.admin("GET", RB + "/records/dry/1", null).expect(404);
    }

    @Test
    void draftExtendedSyncAndAsyncThenFinalized() throws InterruptedException {
        // A draft is created with 201 and stays in status DRAFT instead of being completed.
        assertTrue(create("draft", "\"draft\": true, " + artifacts(ONE)).expect(201).json().get("draft").asBoolean());
        assertEquals("DRAFT", service.admin("GET", RB + "/statuses/draft/1", null).json().get("status").asText());
        // PATCH body template that adds an artifacts source. %s is filled with a path under
        // generic-local.
        String add = body("draft", "\"add_sources\": [{\"source_type\": \"artifacts\", \"artifacts\": [{\"path\": \"generic-local/%s\"}]}]");
        assertEquals(1, service.admin("PATCH", RB, add.formatted("app/two.txt")).expect(200).json().get("added_artifacts_count").asInt());
        // The async PATCH sets status UPDATING while it runs. The loop waits, up to about five
        // seconds, for that to end.
        service.admin("PATCH", RB + "?async=true", add.formatted("lib/dep.jar")).expect(200);
        for (int i = 0; i < 50 && "UPDATING".equals(service.admin("GET", RB + "/statuses/draft/1", null).json().path("status").asText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("DRAFT", service.admin("GET", RB + "/statuses/draft/1", null).json().get("status").asText());
        // Finalizing turns the draft into a completed version that holds the original item and
        // both added items.
        service.admin("POST", RB + "/draft/1/finalize", null).expect(200);
        assertEquals(List.of("app/one.txt", "app/two.txt", "lib/dep.jar"), stored("draft"));
    }

    @Test
    void adminDemoIsBackDated() {
        // The internal demo endpoint takes created_millis from the query and stores it as the
        // record's creation time. Only admin may call it: dev gets 403 below.
        service.admin("POST", RB + "/internal/demo?created_millis=1700000000000", body("demo", artifacts(ONE))).expect(201);
        assertEquals(List.of("app/one.txt"), stored("demo"));
        assertEquals(1700000000000L, service.admin("GET", RB + "/records/demo/1", null).json().get("created_millis").asLong());
        service.call("dev", "POST", RB + "/internal/demo?created_millis=1700000000000", body("demo2", artifacts(ONE))).expect(403);
    }

    @Test
    void existingVersionConflicts() {
        create("twice", artifacts(ONE)).expect(201);
        // A second create of the same name and version is rejected with 409.
        create("twice", artifacts(ONE)).expect(409);
    }

    @Test
    void sourceAndSourcesBothOrNeitherAreRefused() {
        // Giving both "source" and "sources" is a 400, and so is giving neither of them.
        create("both", artifacts(ONE) + ", \"sources\": [{\"source_type\": \"artifacts\", \"artifacts\": [" + ONE + "]}]").expect(400);
        create("neither", "\"tag\": \"x\"").expect(400);
    }

    @Test
    void unreadableSourcePathIsRefused() {
        // Same user, readable path, so the 403 below comes from the path and not from a missing
        // create permission.
        service.call("dev", "POST", RB, body("dev-ok", artifacts(ONE))).expect(201);
        String refusal = service.call("dev", "POST", RB, body("dev-secret", artifacts("{\"path\": \"secret-local/s.txt\"}"))).expect(403)
                .json().toString();
        // The refusal must name the path that could not be read.
        assertTrue(refusal.contains("secret-local/s.txt"), refusal);
        // A refused create still leaves a version in FAILED status.
        assertEquals("FAILED", service.admin("GET", RB + "/statuses/dev-secret/1", null).json().get("status").asText());
    }

    @Test
    void mismatchedSha256FailsFastOrGroupsBothErrors() {
        // Two items whose sha256 values match neither file, so both would fail the checksum check.
        String bad = artifacts("{\"path\": \"generic-local/app/one.txt\", \"sha256\": \"00\"}",
                "{\"path\": \"generic-local/app/two.txt\", \"sha256\": \"11\"}");
        String fast = service.admin("POST", RB + "?fail_fast=true", body("fast", bad)).expect(400).json().toString();
        String grouped = service.admin("POST", RB + "?fail_fast=false", body("grouped", bad)).expect(400).json().toString();
        // Counts occurrences by splitting. A limit of -1 keeps trailing empty parts, so one
        // occurrence gives two parts and a count of 1.
        assertEquals(1, fast.split("mismatched checksums", -1).length - 1);
        // Without fail fast, each failing path is reported with its own "; mismatched" entry in
        // one response.
        assertTrue(grouped.contains("app/one.txt; mismatched") && grouped.contains("app/two.txt; mismatched"));
        assertFalse(fast.contains("app/one.txt") && fast.contains("app/two.txt"));
        assertEquals("FAILED", service.admin("GET", RB + "/statuses/grouped/1", null).json().get("status").asText());
        // a path through a virtual repository is checked against the file it resolves to
        create("virtual", artifacts("{\"path\": \"generic-virtual/app/one.txt\", \"sha256\": \"00\"}")).expect(400);
    }
}
