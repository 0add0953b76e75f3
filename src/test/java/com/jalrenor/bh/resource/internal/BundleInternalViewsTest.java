package com.jalrenor.bh.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.support.TestService;

import java.time.Instant;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The UI and internal views over versions made from artifacts, a build, a package and a bundle. */
class BundleInternalViewsTest {
    /**
     * Prefix that get and the direct calls put before every internal view path.
     */
    private static final String I = "v2/release_bundle/internal/";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("internal_views");
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
        service.deploy("maven-local", "maven", "org/acme/lib/1.0/lib-1.0.pom", "<project/>", "org/acme/lib/1.0/lib-1.0.jar", "jar");
        // The artifact's sha256 is that of "one", the content deployed at
        // generic-local/app/one.txt, which ties the build to that file; the started time is
        // repeated as an Instant where the test forms the build-info path.
        service.admin("PUT", "host/builds", """
                {"name": "b1", "number": "1", "started": "2026-12-10T10:00:00.000+0000",
                 "modules": [{"id": "m", "artifacts": [{"name": "one.txt", "sha256": "%s"}]}]}"""
                .formatted(DigestUtils.sha256Hex("one"))).expect(201);
        // The text blocks are JSON members without outer braces; create adds them.
        create("""
                "release_bundle_name": "rb1", "release_bundle_version": "1.0.0", "source_type": "artifacts",
                "source": {"artifacts": [{"path": "generic-local/app/one.txt"}, {"path": "generic-local/app/two.txt"}]}""");
        // one.txt arrives both through build b1 and through the artifacts source, yet the content
        // views count it as one releasable beside the package, two in all.
        create("""
                "release_bundle_name": "rb1", "release_bundle_version": "2.0.0", "sources": [
                 {"source_type": "builds", "builds": [{"build_name": "b1", "build_number": "1"}]},
                 {"source_type": "artifacts", "artifacts": [{"path": "generic-local/app/one.txt"}]},
                 {"source_type": "packages", "packages": [{"package_name": "org.acme:lib", "package_version": "1.0",
                  "package_type": "maven", "repository_key": "maven-local"}]}]""");
        // Nests rb1 1.0.0, which the graph test expects as rb2's first node.
        create("""
                "release_bundle_name": "rb2", "release_bundle_version": "1.0", "source_type": "release_bundles",
                "source": {"release_bundles": [{"release_bundle_name": "rb1", "release_bundle_version": "1.0.0"}]}""");
        // Draft version, read by the draft_manifest check and counted among the three bundle
        // names.
        create("""
                "release_bundle_name": "rb3", "release_bundle_version": "0.1", "draft": true, "source_type": "artifacts",
                "source": {"artifacts": [{"path": "generic-local/app/one.txt"}]}""");
        // The only promotion made, to DEV; the graph evidence, overviews, stages board, versions,
        // version_details and current_env checks all rely on it.
        service.admin("POST", "v2/promotion/records/rb1/1.0.0", "{\"environment\": \"DEV\"}").expect(201);
    }

    private static void create(String fields) {
        service.admin("POST", "v2/release_bundle", "{" + fields + "}").expect(201);
    }

    /**
     * Asserts 200 before parsing, so a refused view fails at this call rather than at a later get
     * on a null node.
     */
    private static JsonNode get(String path) {
        return service.admin("GET", I + path, null).expect(200).json();
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void graphShowsBuildPackageAndNestedBundle() {
        JsonNode root = get("graph/rb1/2.0.0").get("root");
        // The build node comes first and the package second, in the order of rb1 2.0.0's sources.
        assertEquals("buildinfo", root.get("nodes").get(0).get("type").asText());
        assertEquals("org.acme:lib", root.get("nodes").get(1).get("name").asText());
        assertEquals("rb1", get("graph/rb2/1.0").get("root").get("nodes").get(0).get("name").asText());
    }

    @Test
    void promotionEvidenceShowsInGraph() {
        // Exactly one evidence entry is expected on rb1 1.0.0's root, the version promoted to DEV
        // in start.
        JsonNode evidence = get("graph/rb1/1.0.0").get("root").get("evidence");
        assertEquals(1, evidence.size(), evidence.toString());
    }

    @Test
    void evidenceAttachedByTheHostShowsInContentViewAndBuildGraph() {
        service.attachEvidence("release-bundles-v2/rb1/1.0.0/artifacts/generic/app/one.txt").expect(201);
        // Ordered by name, one.txt precedes two.txt, so index 0 carries the evidence just attached
        // and index 1 none.
        JsonNode releasables = get("content/rb1/1.0.0?order_by=releasable_name").get("releasables");
        assertEquals("one.txt", releasables.get(0).get("name").asText());
        assertTrue(releasables.get(0).get("has_evidence").asBoolean());
        assertFalse(releasables.get(1).get("has_evidence").asBoolean());

        // The build-info path ends in number, dash, start time in epoch milliseconds; the Instant
        // parsed here is the same moment as the build's started field.
        String buildInfo = "artifactory-build-info/b1/1-" + Instant.parse("2026-12-10T10:00:00Z").toEpochMilli() + ".json";
        service.attachEvidence(buildInfo).expect(201);
        // Node 0 is the build node, as the graph test shows.
        JsonNode build = get("graph/rb1/2.0.0").get("root").get("nodes").get(0);
        assertEquals(1, build.get("evidence").size(), build.toString());
        // A path with no deployed file gets 404 rather than evidence.
        service.attachEvidence("generic-local/app/none.txt").expect(404);
    }

    @Test
    void buildKeysPackagesAndPackageVersions() {
        assertEquals("b1", get("build/keys/rb1/2.0.0").get(0).get("name").asText());
        assertEquals("maven", get("packages/rb1/2.0.0").get("package_groups").get(0).get("package_type").asText());
        // Filtered by package_type; without it the request is refused, as badParametersAreRefused
        // checks.
        JsonNode items = get("package_versions/rb1/2.0.0?package_type=maven").get("package_items");
        assertEquals("1.0", items.get(0).get("version").asText());
    }

    @Test
    void detailsWithSourcesAndReleasables() {
        JsonNode details = get("details/rb1/2.0.0?include=sources,releasables,releasables_expanded");
        // Two releasables: one.txt, merged from two sources, and the package, whose two artifacts
        // match the pom and jar deployed for it.
        assertEquals(2, details.get("releasables").size());
        assertEquals(2, details.get("releasables").get(1).get("artifacts").size());
        assertEquals("build", details.get("sources").get(0).get("type").asText());
    }

    @Test
    void contentViewSearchesOrdersAndPages() {
        // Only the package name contains "org", so it is the first hit.
        assertEquals("org.acme:lib", get("content/rb1/2.0.0?search_term=org").get("releasables").get(0).get("name").asText());
        // Descending, the two names go org.acme:lib then one.txt, so offset 1 with limit 1 returns
        // one.txt while total still counts both.
        JsonNode page = get("content/rb1/2.0.0?order_by=releasable_name&order_asc=false&offset=1&limit=1");
        assertEquals(2, page.get("total").asInt());
        assertEquals("one.txt", page.get("releasables").get(0).get("name").asText());
        // one.txt comes from two sources, and is still one releasable of one page
        JsonNode second = get("content/rb1/2.0.0?order_by=releasable_name&offset=1&limit=1");
        assertEquals("org.acme:lib", second.get("releasables").get(0).get("name").asText());
        // Package types come back sorted, one entry per type.
        assertEquals("[\"generic\",\"maven\"]", get("content_filters/package_types/rb1/2.0.0").get("package_types").toString());
        // Source types come upper-cased, BUILDS first as in the create request.
        assertEquals("BUILDS", get("content_filters/sources/rb1/2.0.0").get("sources").get(0).get("source_type").asText());
    }

    @Test
    void overviewsAndStagesBoard() {
        // A date window wide enough to include every version created in start.
        JsonNode overviews = get("overviews?from=2020-01-01&to=2099-12-31").get("overviews");
        assertEquals("PROMOTED", overviews.get(1).get("label").asText());
        assertEquals(1, overviews.get(1).get("count").asInt());
        // total counts rb1's two versions; the environment at index 1 lists the promoted 1.0.0.
        JsonNode board = get("records_by_env/rb1");
        assertEquals(2, board.get("total").asInt());
        assertEquals("1.0.0", board.get("environments").get(1).get("versions").get(0).get("release_bundle_version").asText());
    }

    @Test
    void permissionsNamesAndVersions() {
        assertTrue(get("permissions/rb1").get("promote").asBoolean());
        // The same query as a reader gets 200 but promote false.
        assertFalse(service.call(TestService.READER, "GET", I + "permissions/rb1", null).expect(200).json().get("promote").asBoolean());
        // Three names, rb1, rb2 and rb3, so the draft counts.
        assertEquals(3, get("names").get("release_bundles").size());
        JsonNode versions = get("versions/rb1");
        assertEquals(2, versions.get("total").asInt());
        // The second entry is 1.0.0, the one carrying the DEV stage.
        assertEquals("DEV", versions.get("release_bundles").get(1).get("current_promotion_environment").asText());
    }

    @Test
    void versionDetailsAndCurrentStages() {
        assertEquals("[\"DEV\"]", get("version_details/rb1/1.0.0").get("existing_promoted_environments").toString());
        assertEquals("DEV", get("promotion/current_env/rb1/1.0.0").get("current_promotion_environment").asText());
        assertEquals("", get("promotion/current_env/rb1/2.0.0").get("current_promotion_environment").asText());
        // Asks which repository paths a file in the bundle repository stands for at its current
        // stage; the answer is the source path it was created from.
        JsonNode stage = service.admin("POST", I + "artifact_in_current_stage",
                "{\"full_path\": \"release-bundles-v2/rb1/1.0.0/artifacts/generic/app/one.txt\"}").expect(200).json();
        assertEquals("generic-local/app/one.txt", stage.get("promoted_repo_paths").get(0).asText());
    }

    @Test
    void systemVersionLatestReleasedDraftManifestAndRetention() {
        // Only checks that some version text is returned.
        assertFalse(service.admin("GET", I + "system/version", null).expect(200).raw().body().isBlank());
        JsonNode latest = service.admin("POST", I + "latest_released_versions",
                "{\"release_bundle_names\": [\"rb1\", \"rb2\"]}").expect(200).json();
        // For rb1 the latest released version is 2.0.0, given first.
        assertEquals("2.0.0", latest.get("latest_released_bundle_versions").get(0).get("bundle_version").asText());
        assertEquals("ARTIFACTS", get("draft_manifest/rb3/0.1").get("predicate").get("sources").get(0).get("sourceType").asText());
        // created_before is in epoch milliseconds and must follow both rb1 versions' creation for
        // total to be 2.
        JsonNode retention = service.admin("POST", "v2/release_bundle/retention/records/rb1",
                "{\"created_before\": 4102444800000}").expect(200).json();
        assertEquals(2, retention.get("total").asInt());
    }

    @Test
    void badParametersAreRefused() {
        // Each request breaks one rule: a missing package_type, limits of 1001 and 201, an empty
        // name list, and 201 names.
        service.admin("GET", I + "package_versions/rb1/2.0.0", null).expect(400);
        service.admin("GET", I + "package_versions/rb1/2.0.0?package_type=maven&limit=1001", null).expect(400);
        service.admin("GET", I + "content/rb1/2.0.0?limit=201", null).expect(400);
        service.admin("POST", I + "latest_released_versions", "{\"release_bundle_names\": []}").expect(400);
        // Builds 201 quoted names, "n0" to "n200", joined by commas.
        String names = IntStream.range(0, 201).mapToObj(i -> "\"n" + i + "\"").collect(Collectors.joining(","));
        service.admin("POST", I + "latest_released_versions", "{\"release_bundle_names\": [" + names + "]}").expect(400);
    }

    @Test
    void plainUserIsRefusedOnAdminOnlyViews() {
        // A reader is refused both the stage lookup and the names view filtered by project.
        service.call(TestService.READER, "POST", I + "artifact_in_current_stage",
                "{\"full_path\": \"release-bundles-v2/rb1/1.0.0/artifacts/generic/app/one.txt\"}").expect(403);
        service.call(TestService.READER, "GET", I + "names?project_keys=default", null).expect(403);
    }
}
