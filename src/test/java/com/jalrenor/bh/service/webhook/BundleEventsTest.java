package com.jalrenor.bh.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.service.webhook.validator.BundleEventSubscriptionValidator;
import com.jalrenor.bh.service.webhook.validator.PromotionEventSubscriptionValidator;
import com.jalrenor.bh.support.TestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Events published through the host's processAsync, the webhook domains and subscription validation. */
class BundleEventsTest {
    private static final String CREATE = """
            {"release_bundle_name": "%s", "release_bundle_version": "1.0", "source_type": "artifacts",
             "source": {"artifacts": [{"path": "generic-local/app/a.txt"%s}]}}""";
    private static Path eventsLog;
    private static TestService service;
    private static BundleArtifactoryProducerBridge producer;

    @BeforeAll
    static void start() throws Exception {
        Path dataDir = Files.createTempDirectory("bh-j18-events");
        eventsLog = dataDir.resolve("logs/events.log");
        service = TestService.start("j18_events", "data.dir", dataDir.toString());
        producer = service.server().context().getBean(BundleArtifactoryProducerBridge.class);
        service.deploy("generic-local", "generic", "app/a.txt", "a");
        service.admin("PUT", "host/repositories/prod-local", """
                {"packageType": "generic", "repoType": "LOCAL", "environments": ["PROD"]}""").expect(201);
        service.admin("POST", "v2/release_bundle", CREATE.formatted("rb", "")).expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    // Waits until the host's event log holds a line with that event type and name
    private static void awaitEvent(String type, String name) throws Exception {
        String expected = "\"type\":\"" + type + "\"";
        for (int i = 0; i < 50; i++) {
            if (Files.exists(eventsLog) && Files.readAllLines(eventsLog).stream()
                    .anyMatch(line -> line.contains(expected) && line.contains("\"release_bundle_name\":\"" + name + "\""))) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError("No event " + type + " for " + name + " in " + eventsLog);
    }

    @Test
    void createdPromotedAndFailedEventsReachTheHostEventLog() throws Exception {
        service.admin("POST", "v2/promotion/records/rb/1.0?async=false", "{\"environment\": \"PROD\"}").expect(201);
        service.admin("POST", "v2/release_bundle", CREATE.formatted("bad", ", \"sha256\": \"" + "0".repeat(64) + "\""))
                .expect(400);

        awaitEvent("release_bundle_v2_started", "rb");
        awaitEvent("release_bundle_v2_completed", "rb");
        awaitEvent("release_bundle_v2_promotion_started", "rb");
        awaitEvent("release_bundle_v2_promotion_completed", "rb");
        awaitEvent("release_bundle_v2_failed", "bad");
    }

    @Test
    void federatedDeletedAndDistributionEventsArePublished() throws Exception {
        producer.publishBundleDeletedFederatedEvent("release-bundles-v2/fed/1.0/release-bundle.json.evd");
        producer.publishDistributionFederatedEvent("release-bundles-v2/fed/1.0/distribution-jfrt@edge1.json.evd");
        producer.publishDistributionDeletedFederatedEvent("release-bundles-v2/fed/1.0/distribution-jfrt@edge1.json.evd");

        awaitEvent("release_bundle_v2_deleted", "fed");
        awaitEvent("release_bundle_v2_distribution_federated", "fed");
        awaitEvent("release_bundle_v2_distribution_deleted_federated", "fed");
    }

    @Test
    void eventDomainsAreDeclaredOnAHostWithoutEdgeLicence() {
        assertEquals(BundleEventDomainsInfo.SUPPORTED_DOMAIN_INFOS, producer.getBundleEventDomainsInfo());
        assertFalse(producer.getBundleEventDomainsInfo().isEmpty());
        assertFalse(producer.getBundleInternalEventDomainsInfo().isEmpty());
    }

    @Test
    void bundleNamesAreGivenByRepository() {
        assertTrue(producer.getBundleNames(List.of("release-bundles-v2")).contains("rb"));
        assertEquals(List.of(), producer.getBundleNames(List.of("generic-local")));
    }

    @Test
    void bundleSubscriptionsNeedBundleCriteria() {
        var validator = service.server().context().getBean(BundleEventSubscriptionValidator.class);
        assertTrue(validator.validate(filter("release_bundle_v2", "release_bundle_v2_completed",
                Map.of("anyReleaseBundle", true))).getErrors().isEmpty());
        assertTrue(validator.validate(filter("release_bundle_v2", "release_bundle_v2_completed",
                Map.of("selectedReleaseBundles", Map.of("release-bundles-v2", List.of("rb"))))).getErrors().isEmpty());

        assertFalse(validator.validate(filter("release_bundle_v2", "release_bundle_v2_completed", Map.of()))
                .getErrors().isEmpty());
        assertFalse(validator.validate(filter("release_bundle_v2", "no_such_type", Map.of("anyReleaseBundle", true)))
                .getErrors().isEmpty());
    }

    @Test
    void promotionSubscriptionsNeedEnvironments() {
        var validator = service.server().context().getBean(PromotionEventSubscriptionValidator.class);
        String domain = "release_bundle_v2_promotion";
        assertTrue(validator.validate(filter(domain, "release_bundle_v2_promotion_completed",
                Map.of("selectedEnvironments", List.of("PROD")))).getErrors().isEmpty());

        assertFalse(validator.validate(filter(domain, "release_bundle_v2_promotion_completed", Map.of()))
                .getErrors().isEmpty());
        assertFalse(validator.validate(filter("release_bundle_v2", "release_bundle_v2_promotion_completed",
                Map.of("selectedEnvironments", List.of("PROD")))).getErrors().isEmpty());
    }

    private static SubscriptionEventFilterModel filter(String domain, String eventType, Map<String, Object> criteria) {
        return SubscriptionEventFilterModel.builder().domain(domain).eventTypes(List.of(eventType)).criteria(criteria).build();
    }
}
