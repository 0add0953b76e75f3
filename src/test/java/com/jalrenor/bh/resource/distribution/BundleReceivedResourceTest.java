/*
 * Covers the target-side listing, status and deletion of received release bundles. Five versions
 * are distributed once in setup and then read by all tests: app 1.0 and 2.0, lib 1.0, and gone 1.0
 * and 2.0. The version counts and orderings asserted below depend on that exact set. Only
 * receivedVersionsAreDeletedSyncAndAsync changes it, and only for bundle gone, so the other tests
 * stay independent of test order.
 */
package com.jalrenor.bh.resource.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Received bundles on the target side: listed, their versions and artifacts, status, and deleted. */
class BundleReceivedResourceTest {
    private static final String RECEIVED = "v2/release_bundle/received";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("received_resource");
        Distributor distributor = new Distributor(service);
        // Each distribute call waits for COMPLETED, so every version is fully received before any
        // test runs.
        distributor.distribute("app", "1.0");
        distributor.distribute("app", "2.0");
        distributor.distribute("lib", "1.0");
        distributor.distribute("gone", "1.0");
        distributor.distribute("gone", "2.0");
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void receivedBundlesAreListedByPatternOrderAndPage() {
        // Ascending by name puts app first. Its latest version is 2.0 of its two versions.
        JsonNode all = service.admin("GET", RECEIVED + "?order_by=name&order_asc=true", null).expect(200).json();
        assertEquals("app", all.get("release_bundles").get(0).get("name").asText());
        assertEquals("2.0", all.get("release_bundles").get(0).get("latest_version").asText());
        assertEquals(2, all.get("release_bundles").get(0).get("number_of_versions").asInt());
        // Descending by name gives lib, gone, app. Offset 1 with limit 1 leaves only gone.
        JsonNode page = service.admin("GET", RECEIVED + "?order_by=name&order_asc=false&offset=1&limit=1", null).expect(200).json();
        assertEquals("gone", page.get("release_bundles").get(0).get("name").asText());
        // The pattern li* matches lib alone, so the total is 1.
        JsonNode matched = service.admin("GET", RECEIVED + "?pattern=li*", null).expect(200).json();
        assertEquals(1, matched.get("total").asInt());
        assertEquals("lib", matched.get("release_bundles").get(0).get("name").asText());
    }

    @Test
    void versionsOfAReceivedBundleAreListed() {
        JsonNode versions = service.admin("GET", RECEIVED + "/app?order_asc=true", null).expect(200).json();
        assertEquals(2, versions.get("total").asInt());
        assertEquals("1.0", versions.get("versions").get(0).get("version").asText());
    }

    @Test
    void artifactsOfAReceivedVersionAreListed() {
        // Each received version holds the two mapped files, listed by their generic-target paths.
        JsonNode artifacts = service.admin("GET", RECEIVED + "/app/1.0/artifacts?order_by=name&order_asc=true", null).expect(200).json();
        assertEquals(2, artifacts.get("total").asInt());
        assertEquals("generic-target/app/one.txt", artifacts.get("artifacts").get(0).get("path").asText());
    }

    @Test
    void statusOfAReceivedVersionIsItsLatestPromotion() {
        assertEquals("COMPLETED", service.admin("GET", RECEIVED + "/lib/1.0/status", null).expect(200).json().get("status").asText());
    }

    @Test
    void receivedVersionsAreDeletedSyncAndAsync() {
        // A sync delete answers 204 and removes the version at once, leaving one of gone's two
        // versions.
        service.admin("DELETE", RECEIVED + "/gone/1.0", null).expect(204);
        assertEquals(1, service.admin("GET", RECEIVED + "/gone", null).expect(200).json().get("total").asInt());
        // An async delete answers 200. The loop polls up to 100 times at 100 ms until no versions
        // of gone remain.
        service.admin("DELETE", RECEIVED + "/gone/2.0?async=true", null).expect(200);
        for (int i = 0; i < 100 && service.admin("GET", RECEIVED + "/gone", null).json().get("total").asInt() > 0; i++) {
            Distributor.sleep();
        }
        assertEquals(0, service.admin("GET", RECEIVED + "/gone", null).expect(200).json().get("total").asInt());
        // Once deleted, the version's status is not found either.
        service.admin("GET", RECEIVED + "/gone/2.0/status", null).expect(404);
    }

    @Test
    void aReceivedVersionThatDoesNotExistIsNotFound() {
        // Version 9.9 was never received, so both its status and its deletion answer 404.
        service.admin("GET", RECEIVED + "/app/9.9/status", null).expect(404);
        service.admin("DELETE", RECEIVED + "/app/9.9", null).expect(404);
    }
}
