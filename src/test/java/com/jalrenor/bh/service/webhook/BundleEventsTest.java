/*
 * Starts a service with a fresh temp data directory and project p1, deploys a.txt, adds a PROD
 * repository and creates bundle rb. The event tests create, promote, fail, distribute and delete
 * bundles, then poll the host's events.log under that data directory for a line with the expected
 * type and bundle name, since events are written after the request returns. Other tests call host
 * endpoints for event domains, bundle names by repository and subscription validation, and check
 * status codes and answers.
 */
package com.jalrenor.bh.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.support.TestService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Events published through the host's processAsync, and the host's calls for event domains, bundle names and
 * subscription validation. */
class BundleEventsTest {
    /**
     * First %s is the bundle name; the second is appended inside the artifact object, empty or an
     * extra member such as sha256.
     */
    private static final String CREATE = """
            {"release_bundle_name": "%s", "release_bundle_version": "1.0", "source_type": "artifacts",
             "source": {"artifacts": [{"path": "generic-local/app/a.txt"%s}]}}""";
    // a distribution manifest as a federation member writes it (only the predicate is read)
    private static final String DISTRIBUTION = """
            {"payloadType": "application/vnd.in-toto+json", "signatures": [], "payload": "%s"}""".formatted(
            Base64.getEncoder().encodeToString("""
                    {"predicate": {"timestamp": "2026-01-01T10:00:00.000Z", "createdBy": "admin",
                     "serviceId": "jfrt@remote", "target": {"name": "edge1"}}}""".getBytes(StandardCharsets.UTF_8)));
    /**
     * Set in start; the file may not exist before the first event, which awaitEvent allows for.
     */
    private static Path eventsLog;
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        Path dataDir = Files.createTempDirectory("bh-events");
        eventsLog = dataDir.resolve("logs/events.log");
        // The temp directory is passed as data.dir, so eventsLog points inside it; p1 is the
        // project used by the pfed version.
        service = TestService.start("events", "data.dir", dataDir.toString(), "projects", "p1");
        service.deploy("generic-local", "generic", "app/a.txt", "a");
        // PROD is the environment promoted to and named in the subscription criteria.
        service.repository("prod-local", "PROD");
        // rb exists before any test; its creation events and its listing in bundle_names rely on
        // this.
        service.admin("POST", "v2/release_bundle", CREATE.formatted("rb", "")).expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    // Waits until the host's event log holds a line with that event type and name (and that text, if given)
    private static void awaitEvent(String type, String name, String... alsoContains) throws Exception {
        // Matched as literal text with no space after the colon, so log lines must be written in
        // compact JSON.
        String expected = "\"type\":\"" + type + "\"";
        // 50 tries 100 ms apart, about five seconds per event.
        for (int i = 0; i < 50; i++) {
            // Rereads the whole log on each try, and all conditions must hold on one line, so
            // events can be awaited in any order.
            if (Files.exists(eventsLog) && Files.readAllLines(eventsLog).stream()
                    .anyMatch(line -> line.contains(expected) && line.contains("\"release_bundle_name\":\"" + name + "\"")
                            && Arrays.stream(alsoContains).allMatch(line::contains))) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError("No event " + type + " for " + name + " in " + eventsLog);
    }

    @Test
    void createdPromotedAndFailedEventsReachTheHostEventLog() throws Exception {
        // async=false returns only once the promotion request is handled; its started and
        // completed events are awaited below.
        service.admin("POST", "v2/promotion/records/rb/1.0?async=false", "{\"environment\": \"PROD\"}").expect(201);
        // Supplying a sha256 makes the request refused with 400, and that failure must still give
        // a failed event for bad.
        service.admin("POST", "v2/release_bundle", CREATE.formatted("bad", ", \"sha256\": \"" + "0".repeat(64) + "\""))
                .expect(400);

        awaitEvent("release_bundle_v2_started", "rb");
        awaitEvent("release_bundle_v2_completed", "rb");
        awaitEvent("release_bundle_v2_promotion_started", "rb");
        awaitEvent("release_bundle_v2_promotion_completed", "rb");
        awaitEvent("release_bundle_v2_failed", "bad");
    }

    @Test
    void manifestsStoredAndDeletedByTheHostPublishFederatedEvents() throws Exception {
        service.admin("POST", "v2/release_bundle", CREATE.formatted("fed", "")).expect(201);
        String version = "host/files/release-bundles-v2/fed/1.0/";
        // Storing a distribution manifest in the version folder yields the federated event;
        // deleting it yields the deleted one.
        service.admin("PUT", version + "distribution-jfrt@edge1.json.evd", DISTRIBUTION).expect(201);
        service.admin("DELETE", version + "distribution-jfrt@edge1.json.evd", null).expect(204);
        // Deleting the version's own manifest yields the bundle deleted event.
        service.admin("DELETE", version + "release-bundle.json.evd", null).expect(204);

        awaitEvent("release_bundle_v2_distribution_federated", "fed");
        awaitEvent("release_bundle_v2_distribution_deleted_federated", "fed");
        awaitEvent("release_bundle_v2_deleted", "fed");

        // Created and deleted in project p1; the extra text checked below sits just before
        // payload, so it is the event's project_key, not one inside the payload.
        service.admin("POST", "v2/release_bundle?project=p1", CREATE.formatted("pfed", "")).expect(201);
        service.admin("DELETE", "v2/release_bundle/records/pfed/1.0?project=p1", null).expect(204);
        // the event's own project, not only its payload's
        awaitEvent("release_bundle_v2_deleted", "pfed", "\"project_key\":\"p1\",\"payload\"");
    }

    @Test
    void eventDomainsAreListedOnAHostWithoutEdgeLicence() {
        var domains = service.admin("GET", "host/events/domains", null).expect(200).json();
        // One entry per supported domain, checked against the class's own list.
        assertEquals(BundleEventDomainsInfo.SUPPORTED_DOMAIN_INFOS.size(), domains.size());
        assertFalse(domains.get(0).get("event_types").isEmpty());
        // The internal listing must also be non-empty.
        assertFalse(service.admin("GET", "host/events/domains?internal=true", null).expect(200).json().isEmpty());
    }

    @Test
    void bundleNamesAreGivenByRepository() {
        // The bundle repository lists rb; a generic repository gives an empty array.
        String names = service.admin("GET", "host/bundle_names?repoKey=release-bundles-v2", null).expect(200).raw().body();
        assertTrue(names.contains("\"rb\""), names);
        assertEquals("[]", service.admin("GET", "host/bundle_names?repoKey=generic-local", null).expect(200).raw().body());
    }

    @Test
    void bundleSubscriptionsNeedBundleCriteria() {
        // Either anyReleaseBundle or selected bundles per repository is accepted; empty criteria
        // or an unknown event type gets 400.
        validate("release_bundle_v2", "release_bundle_v2_completed", "{\"anyReleaseBundle\": true}").expect(200);
        validate("release_bundle_v2", "release_bundle_v2_completed",
                "{\"selectedReleaseBundles\": {\"release-bundles-v2\": [\"rb\"]}}").expect(200);

        validate("release_bundle_v2", "release_bundle_v2_completed", "{}").expect(400);
        validate("release_bundle_v2", "no_such_type", "{\"anyReleaseBundle\": true}").expect(400);
    }

    @Test
    void promotionSubscriptionsNeedEnvironments() {
        String domain = "release_bundle_v2_promotion";
        validate(domain, "release_bundle_v2_promotion_completed", "{\"selectedEnvironments\": [\"PROD\"]}").expect(200);

        // Empty criteria are refused with a non-empty errors list; an unknown domain gets 404
        // rather than 400.
        var refused = validate(domain, "release_bundle_v2_promotion_completed", "{}").expect(400).json();
        assertFalse(refused.get("errors").isEmpty());
        validate("no_such_domain", "release_bundle_v2_promotion_completed", "{}").expect(404);
    }

    // Validates a subscription of the domain to one event type with those criteria, through the host
    private static TestService.Response validate(String domain, String eventType, String criteria) {
        // Built by concatenation, so criteria must already be JSON object text, and eventType is
        // inserted without escaping.
        return service.admin("POST", "host/events/subscriptions/" + domain + "/validate",
                "{\"event_types\": [\"" + eventType + "\"], \"criteria\": " + criteria + "}");
    }
}
