/*
 * Shared constants and sample payloads for describing Release Bundle V2 webhook events, plus one
 * helper that turns a payload into a JSON string. Subclasses reach these through the protected
 * members and build their event descriptions during static initialization. The ObjectMapper is
 * created once and reused by every serialize call.
 */
package com.jalrenor.bh.service.webhook;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.service.webhook.model.BundleDistributionFederatedPayload;
import com.jalrenor.bh.service.webhook.model.BundlePayload;
import com.jalrenor.bh.service.webhook.model.PromotionPayload;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.jfrog.jfevent.model.payload.NotificationPayload;

/**
 * Abstract, with a protected constructor, so it is only used through subclasses.
 */
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class BundleEventDomainsInfoBase {
    protected static final String SERVICE_NAME = "artifactory";
    /**
     * Ends with a space so an event phrase such as "creation is started. " can follow directly,
     * with the suffix appended after it.
     */
    protected static final String DESCRIPTION_PREFIX = "The webhook is triggered when Release Bundle V2 ";
    protected static final String DESCRIPTION_SUFFIX = "You can select the Release Bundles this webhook will apply on.";

    /**
     * Fixed example values shown as the payload sample for bundle creation events.
     */
    protected static final BundlePayload SAMPLE_BUNDLE_PAYLOAD = BundlePayload.builder()
            .repositoryKey("repo-key")
            .releaseBundleName("release-bundle-name")
            .releaseBundleVersion("1.0.0")
            .created("2022-10-10T15:36:04.894+03:00")
            .projectKey("project-key")
            .build();

    /**
     * Sample for federated distribution events; it adds an evidence file name to the common
     * repository, bundle and project fields.
     */
    protected static final BundleDistributionFederatedPayload SAMPLE_BUNDLE_DISTRIBUTION_FEDERATED_PAYLOAD = BundleDistributionFederatedPayload.builder()
            .repositoryKey("repo-key")
            .releaseBundleName("release-bundle-name")
            .releaseBundleVersion("1.0.0")
            .projectKey("project-key")
            .evidenceFileName("distribution-evidence-file-name")
            .build();

    protected static final BundleDistributionFederatedPayload SAMPLE_BUNDLE_DISTRIBUTION_DELETED_FEDERATED_PAYLOAD = BundleDistributionFederatedPayload.builder()
            .repositoryKey("repo-key")
            .releaseBundleName("release-bundle-name")
            .releaseBundleVersion("1.0.0")
            .projectKey("project-key")
            .evidenceFileName("distribution-evidence-file-name")
            .build();

    /**
     * Sample for promotion events; it also carries an environment and a creation time in
     * milliseconds alongside the formatted timestamp.
     */
    protected static final PromotionPayload SAMPLE_PROMOTION_PAYLOAD = PromotionPayload.builder()
            .repositoryKey("repo-key")
            .releaseBundleName("release-bundle-name")
            .releaseBundleVersion("1.0.0")
            .environment("environment")
            .createdMillis(1665405448941L)
            .created("2022-10-10T15:37:28.941+03:00")
            .projectKey("project-key")
            .build();

    /**
     * Properties whose value is null are left out of the sample JSON.
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Wraps a Jackson failure as an internal server error, so callers in static initializers get
     * an unchecked exception rather than a checked one.
     */
    protected static String serialize(@NonNull NotificationPayload payload) throws BundleException {
        try {
            return OBJECT_MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Invalid webhook configuration payload");
        }
    }
}
