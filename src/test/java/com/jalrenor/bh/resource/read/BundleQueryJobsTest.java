/*
 * Exercises the release bundle read endpoints against one test service started once for the class
 * and shared by every test. The setup deploys three files, creates three versions of rb-a from two
 * of them and one version of rb-b, and attempts rb-f from a path that was never deployed, which
 * answers 404. The tests only read that data. Most calls go through the admin user; the outsider,
 * whose single permission reads generic-local paths, shows what a user without bundle rights gets.
 * The helpers build the create payload, fetch JSON with a 200 check and pull one text field out of
 * each list item.
 */
package com.jalrenor.bh.resource.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.support.TestService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.artifactory.standin.StandinCrypto;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The queries: names, groups, versions, one version, signature, status, dependencies, existence, by artifact. */
class BundleQueryJobsTest {
    private static final String RB = "v2/release_bundle";
    private static TestService service;

    @BeforeAll
    static void start() throws IOException, InterruptedException {
        // The outsider may read the deployed files but holds no bundle permission, so the tests
        // below expect an empty name list and 403 answers for it.
        service = TestService.startWithUser("query_jobs", "outsider", "read:generic-local/**");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two", "app/three.txt", "three");
        // String order (1.0.0, 1.10.0, 1.2.0) and semantic order (1.0.0, 1.2.0, 1.10.0) of these
        // versions differ, which versionsAreOrderedAndPaged relies on.
        for (String version : List.of("1.0.0", "1.2.0", "1.10.0")) {
            create("rb-a", version, "app/one.txt", "app/two.txt").expect(201);
        }
        create("rb-b", "0.1", "app/three.txt").expect(201);
        // Although creation answers 404, a record for rb-f is still read back later with status
        // FAILED and a message naming the absent path.
        create("rb-f", "1", "app/missing.txt").expect(404);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Each path becomes {"path": "generic-local/<path>"}, and the comma-joined list fills the
     * artifacts array. The raw response is returned so the caller chooses the expected status.
     */
    private static TestService.Response create(String name, String version, String... paths) {
        List<String> artifacts = new ArrayList<>();
        for (String path : paths) {
            artifacts.add("{\"path\": \"generic-local/" + path + "\"}");
        }
        return service.admin("POST", RB, """
                {"release_bundle_name": "%s", "release_bundle_version": "%s", "source_type": "artifacts",
                 "source": {"artifacts": [%s]}}""".formatted(name, version, String.join(",", artifacts)));
    }

    /**
     * Fails the test unless the answer is 200, then parses the body as JSON.
     */
    private static JsonNode get(String path) {
        return service.admin("GET", RB + path, null).expect(200).json();
    }

    /**
     * Keeps the array's order. An element without the field makes item.get return null, so asText
     * throws a NullPointerException.
     */
    private static List<String> values(JsonNode list, String field) {
        List<String> values = new ArrayList<>();
        list.forEach(item -> values.add(item.get(field).asText()));
        return values;
    }

    /**
     * The query is appended directly to /records/rb-a, so it must start with "?" or be empty.
     */
    private static List<String> versions(String query) {
        return values(get("/records/rb-a" + query).get("release_bundles"), "release_bundle_version");
    }

    @Test
    void namesAndGroupsListTheReadableBundles() {
        // Names are sorted before comparing because the endpoint's order is not asserted. The
        // outsider gets 200 with an empty list, not 403.
        assertEquals(List.of("rb-a", "rb-b"), values(get("/names").get("release_bundles"), "release_bundle_name").stream().sorted().toList());
        assertEquals(0, service.call("outsider", "GET", RB + "/names", null).expect(200).json().get("release_bundles").size());

        JsonNode groups = get("/groups").get("release_bundles");
        // findParents collects every object that holds release_bundle_name, so rb-a's group is
        // found wherever it sits in the list.
        JsonNode a = groups.findParents("release_bundle_name").stream()
                .filter(group -> group.get("release_bundle_name").asText().equals("rb-a")).findFirst().orElseThrow();
        assertEquals(3, a.get("release_bundle_versions_count").asInt());
        // 1.10.0 is both the last created and the highest by semantic version, so this assertion
        // does not show which rule picks the latest.
        assertEquals("1.10.0", a.get("release_bundle_version_latest").asText());
    }

    @Test
    void versionsAreFilteredAndCarryMessagesAndPermissions() {
        // Of the three versions, only 1.2.0 contains the text "1.2".
        assertEquals(List.of("1.2.0"), versions("?filter_by=1.2"));
        // Newly created versions all report PRE_RELEASE, and none reports RELEASED.
        assertEquals(3, versions("?release_status=PRE_RELEASE").size());
        assertEquals(List.of(), versions("?release_status=RELEASED"));

        JsonNode version = get("/records/rb-a?include=messages,permissions&limit=1").get("release_bundles").get(0);
        assertTrue(version.get("permissions").get("delete").asBoolean());
        JsonNode failed = get("/records/rb-f?include=messages").get("release_bundles").get(0);
        assertEquals("FAILED", failed.get("status").asText());
        assertEquals("Source artifact not found: generic-local/app/missing.txt", failed.get("messages").get(0).get("text").asText());
    }

    @Test
    void versionsAreOrderedAndPaged() {
        // Ordered as text, 1.10.0 comes before 1.2.0 because '1' sorts before '2' at the third
        // character. Ordered by semver descending, the result is 1.10.0, 1.2.0, 1.0.0.
        assertEquals(List.of("1.0.0", "1.10.0", "1.2.0"), versions("?order_by=release_bundle_version&order_asc=true"));
        assertEquals(List.of("1.10.0", "1.2.0", "1.0.0"), versions("?order_by=release_bundle_semver&order_asc=false"));

        // Ordered by creation the versions are 1.0.0, 1.2.0, 1.10.0. Offset 1 with limit 1 yields
        // 1.2.0, while total still counts all three versions.
        JsonNode page = get("/records/rb-a?order_by=created&order_asc=true&offset=1&limit=1");
        assertEquals(List.of("1.2.0"), values(page.get("release_bundles"), "release_bundle_version"));
        assertEquals(3, page.get("total").asInt());
        // Semver ordering combined with an offset is refused with 400.
        service.admin("GET", RB + "/records/rb-a?order_by=release_bundle_semver&offset=1", null).expect(400);
    }

    @Test
    void versionLatestAndHeadCarryTheChecksum() {
        TestService.Response version = service.admin("GET", RB + "/records/rb-a/1.2.0", null).expect(200);
        assertEquals(2, version.json().get("total_artifacts_count").asInt());
        // One sha256 must agree across three places: the GET header, the dependencies body and the
        // HEAD header.
        String sha256 = version.raw().headers().firstValue("X-Checksum-Sha256").orElseThrow();
        assertEquals(sha256, get("/dependencies/rb-a/1.2.0").get("release_bundle_sha256").asText());
        assertEquals(sha256, service.admin("HEAD", RB + "/records/rb-a/1.2.0", null).expect(200)
                .raw().headers().firstValue("X-Checksum-Sha256").orElseThrow());

        // latest resolves to 1.10.0; the two responses are compared through created_millis.
        assertEquals(get("/records/rb-a/1.10.0").get("created_millis"), get("/records/rb-a/latest").get("created_millis"));
    }

    @Test
    void signatureIsAVerifyingDsseEnvelopeOverTheArtifacts() throws IOException {
        JsonNode envelope = get("/signatures/rb-a/1.0.0");
        // The call's result is not checked, so this step passes unless verification throws.
        service.server().context().getBean(StandinCrypto.class)
                .verifySignature(new ObjectMapper().convertValue(envelope, Envelope.class), StandinCrypto.DEFAULT_KEY_NAME);

        // The payload is base64-encoded JSON whose subject entries carry sha256 digests, expected
        // in the order the artifacts were given at creation.
        JsonNode statement = new ObjectMapper().readTree(Base64.getDecoder().decode(envelope.get("payload").asText()));
        List<String> digests = statement.get("subject").findValuesAsText("sha256");
        assertEquals(List.of(DigestUtils.sha256Hex("one"), DigestUtils.sha256Hex("two")), digests);
    }

    @Test
    void statusDependenciesAndExistence() {
        assertEquals("COMPLETED", get("/statuses/rb-a/1.0.0").get("status").asText());
        // A bundle made from plain artifacts reports no build dependencies.
        assertEquals(0, get("/dependencies/rb-a/1.0.0").get("build_dependencies").size());
        assertTrue(get("/existence/rb-a/1.0.0").get("exists").asBoolean());
        // An absent version answers 200 with exists false, whereas /records answers 404 for it.
        assertEquals(false, get("/existence/rb-a/9.9").get("exists").asBoolean());
    }

    @Test
    void bundlesAreFoundByArtifactPathOrSha256() {
        JsonNode byPath = get("/search-by-artifact?artifact_path=generic-local/app/three.txt").get("release_bundles");
        assertEquals(List.of("rb-b"), values(byPath, "release_bundle_name"));
        JsonNode bySha = get("/search-by-artifact?sha256=" + DigestUtils.sha256Hex("one")).get("release_bundles");
        // The digest of "one" is in all three rb-a versions, and they are listed newest version
        // first.
        assertEquals(List.of("1.10.0", "1.2.0", "1.0.0"), values(bySha, "release_bundle_version"));
        // Neither artifact_path nor sha256 is given, so the request is refused with 400.
        service.admin("GET", RB + "/search-by-artifact", null).expect(400);
    }

    @Test
    void missingVersionIsNotFound() {
        service.admin("GET", RB + "/records/rb-a/9.9", null).expect(404);
        service.admin("HEAD", RB + "/records/rb-a/9.9", null).expect(404);
        service.admin("GET", RB + "/statuses/rb-a/9.9", null).expect(404);
    }

    @Test
    void filterByWithTagIsRefused() {
        // filter_by and tag cannot be combined.
        service.admin("GET", RB + "/records/rb-a?filter_by=1&tag=rc", null).expect(400);
    }

    @Test
    void userWithoutReadPermissionIsRefused() {
        // Listing, a single version and the signature are each refused for the outsider.
        service.call("outsider", "GET", RB + "/records/rb-a", null).expect(403);
        service.call("outsider", "GET", RB + "/records/rb-a/1.0.0", null).expect(403);
        service.call("outsider", "GET", RB + "/signatures/rb-a/1.0.0", null).expect(403);
    }
}
