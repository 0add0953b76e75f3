/*
 * Connects release bundle and application version lifecycles to Xray through the client and
 * settings that the Artifactory bridge supplies. Indexing goes from indexBundle(ctx, bundleId)
 * through the request-type switch to a per-kind Xray version gate. It then reaches
 * triggerXrayScan, which checks the enabled flag and the heartbeat before sending an index
 * request. The resulting status is stored on the bundle record. Deletion events and promotion
 * status queries use the same client, and every request carries the sha256 that the descriptor
 * service returns for the bundle.
 */
package com.jalrenor.bh.service.xray;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.feature.BundleFeature;
import com.jalrenor.bh.util.feature.BundleFeatureSupportUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.xray.client.XrayClient;
import org.jfrog.xray.client.heartbeat.XrayHeartbeat;
import org.jfrog.xray.client.models.event.ChecksumData;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;

/**
 * Performing Xray related operations like indexing a bundle if Xray is installed
 * and the integration conditions are met.
 */
@AllArgsConstructor
@Slf4j
public class BundleXrayService {
    /**
     * These values go into the index request's eventType; isAppTrustRequest decides between the
     * application version pair and the release bundle pair.
     */
    private static final String INDEX_BUNDLE_XRAY_EVENT_TYPE = "release-bundle-v2";
    private static final String DELETE_BUNDLE_XRAY_EVENT_TYPE = "deleted";
    private static final String INDEX_APPLICATION_VERSION_XRAY_EVENT_TYPE = "application-version-created";
    private static final String DELETE_APPLICATION_VERSION_XRAY_EVENT_TYPE = "application-version-deleted";

    /**
     * Sent as the operation field of every status request built by this service.
     */
    private static final String XRAY_STATUS_OPERATION = "promotion";
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleDescriptorService bundleDescriptorService;

    public boolean isXrayEnabled() {
        return bridgeToArtifactory.isXrayEnabled();
    }

    @NonNull
    public String getXrayVersion() {
        // A missing version becomes "" rather than null, so the feature support checks always
        // receive a non-null string.
        return bridgeToArtifactory.getXrayVersion().orElse("");
    }

    public boolean isXrayAvailable() {
        // Yields false when the bridge has no Xray client or when the heartbeat reports that the
        // client is not alive.
        return bridgeToArtifactory.getXrayClient()
                .map(XrayClient::heartbeat)
                .map(XrayHeartbeat::isAlive)
                .orElse(false);
    }

    public boolean isAllowPromoteWhenXrayUnavailable() {
        return bridgeToArtifactory.isAllowPromoteWhenXrayUnavailable();
    }

    public int getBlockUnfinishedScansTimeoutSeconds() {
        return bridgeToArtifactory.getBlockUnfinishedScansTimeoutSeconds();
    }

    /**
     * Index bundle in Xray and update records
     *
     * @param ctx      the bundle version context.
     * @param bundleId id of the bundle record to be updated.
     */
    public void indexBundle(@NonNull BundleVersionContext ctx, long bundleId) {
        // Every skip path and failed response in the overload below returns NOT_TRIGGERED rather
        // than throwing, so in those cases the record update still runs.
        BundleXrayTriggeringStatus triggeringStatus = indexBundle(ctx);

        // Store the indexing status in the database.
        bundleRecordService.updateBundleXrayTriggeringStatusRecord(bundleId, triggeringStatus);
    }


    /**
     * Index bundle in Xray
     *
     * @param ctx the bundle version context.
     * @return the Xray triggering status.
     */
    @NonNull
    BundleXrayTriggeringStatus indexBundle(@NonNull BundleVersionContext ctx) {
        // AppTrust requests index as application versions with their own feature gate; all other
        // requests index as release bundles.
        return ApplicationContextUtils.isAppTrustRequest() ? indexApplicationVersion(ctx) : indexRLMVersion(ctx);
    }

    /**
     * Send Release Bundle's delete event to Xray.
     *
     * @param ctx - the bundle version context.
     */
    public void indexDeleteBundle(@NonNull BundleVersionContext ctx) {
        // Unlike indexing, the delete path skips the enabled, heartbeat and version checks, and it
        // builds the request, including the sha256 lookup, before checking whether a client
        // exists.
        String indexEvent = getDeleteIndexEventType();
        ReleaseBundleV2IndexRequest request = buildReleaseBundleV2IndexRequest(ctx, indexEvent);

        bridgeToArtifactory.getXrayClient().ifPresent(xrayClient -> {
            ReleaseBundleV2IndexResponse response = xrayClient.releaseBundlesV2().index(request);
            logIndexResponse(ctx, indexEvent, response);
            // A failed delete is only logged, so the caller continues regardless of the Xray
            // outcome.
            if (!response.requestSucceeded()) {
                log.error("Failed to send Release Bundle name:{} version:{} to Xray for Deletion. {}",
                        ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion(),
                        response.getInfo());
            }
        });
    }

    @NonNull
    public Optional<ReleaseBundleV2StatusResponse> bundleXrayStatus(@NonNull BundleVersionContext ctx) {
        // Returns empty when there is no client. Any exception from building the request,
        // including the checksum lookup, or from the status call is rethrown as an internal server
        // exception carrying the composed message.
        return bridgeToArtifactory.getXrayClient().map(xrayClient -> {
            try {
                ReleaseBundleV2StatusRequest request = buildReleaseBundleV2StatusRequest(ctx);
                log.info("Checking Release Bundle Xray status for {}/{}:{} with sha256 {}",
                        request.getRepoKey(), request.getName(), request.getVersion(), request.getChecksums().getSha256());
                return xrayClient.releaseBundlesV2().status(request);
            } catch (Exception e) {
                String errorMessage = buildXrayStatusErrorMessage(e);
                throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve Xray status, " + errorMessage);
            }
        });
    }

    @NonNull
    @VisibleForTesting
    BundleXrayTriggeringStatus indexApplicationVersion(@NonNull BundleVersionContext ctx) {
        // The gate checks the application-version indexing feature against the reported Xray
        // version; an unsupported version returns NOT_TRIGGERED without contacting Xray.
        if (!BundleFeatureSupportUtils.isSupportedByXray(BundleFeature.APPLICATION_VERSION_XRAY_INDEXING, getXrayVersion())) {
            log.info(formatInfoMessage(ctx, "Xray version is not supported to index Application Version."));
            return BundleXrayTriggeringStatus.NOT_TRIGGERED;
        }

        // Invoke the Xray index call.
        return triggerXrayScan(ctx, INDEX_APPLICATION_VERSION_XRAY_EVENT_TYPE);
    }

    @NonNull
    @VisibleForTesting
    BundleXrayTriggeringStatus indexRLMVersion(@NonNull BundleVersionContext ctx) {
        // Check if the current Xray version supports indexing.
        if (!BundleFeatureSupportUtils.isSupportedByXray(BundleFeature.BUNDLE_XRAY_INDEXING, getXrayVersion())) {
            log.info(formatInfoMessage(ctx, "Xray version is not supported to index Release Bundle."));
            return BundleXrayTriggeringStatus.NOT_TRIGGERED;
        }

        // Invoke the Xray index call.
        return triggerXrayScan(ctx, INDEX_BUNDLE_XRAY_EVENT_TYPE);
    }

    @NonNull
    private BundleXrayTriggeringStatus triggerXrayScan(@NonNull BundleVersionContext ctx, @NonNull String indexEvent) {
        // The cheap configuration flag is checked before the heartbeat, and both checks come
        // before the request is built, so the descriptor sha256 lookup happens only when Xray is
        // enabled and alive.
        if (!isXrayEnabled()) {
            log.info(formatInfoMessage(ctx, "Xray is not enabled."));
            return BundleXrayTriggeringStatus.NOT_TRIGGERED;
        }

        if (!isXrayAvailable()) {
            log.info(formatInfoMessage(ctx, "Xray is unavailable."));
            return BundleXrayTriggeringStatus.NOT_TRIGGERED;
        }

        ReleaseBundleV2IndexRequest request = buildReleaseBundleV2IndexRequest(ctx, indexEvent);

        // The client Optional is read again here; if it is absent at this point, orElse still
        // returns NOT_TRIGGERED.
        return bridgeToArtifactory.getXrayClient()
                .map(xrayClient -> {
                    ReleaseBundleV2IndexResponse response = xrayClient.releaseBundlesV2().index(request);
                    logIndexResponse(ctx, indexEvent, response);

                    // TRIGGERED means only that Xray reported success for the index request; any
                    // other response is logged with its info and treated as not triggered.
                    if (response.requestSucceeded()) {
                        return BundleXrayTriggeringStatus.TRIGGERED;
                    }

                    log.error("Failed to index Release Bundle name:{} version:{} in Xray. {}",
                            ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), response.getInfo());
                    return BundleXrayTriggeringStatus.NOT_TRIGGERED;
                }).orElse(BundleXrayTriggeringStatus.NOT_TRIGGERED);
    }


    private String getDeleteIndexEventType() {
        // This uses the same AppTrust switch as indexing, so a delete uses the event type family
        // that matches how the version was indexed.
        return ApplicationContextUtils.isAppTrustRequest() ? DELETE_APPLICATION_VERSION_XRAY_EVENT_TYPE : DELETE_BUNDLE_XRAY_EVENT_TYPE;
    }

    private static void logIndexResponse(@NonNull BundleVersionContext ctx, @NonNull String eventType, @NonNull ReleaseBundleV2IndexResponse response) {
        log.info("Xray index response of event type {} for Release Bundle {}/{}:{}: succeeded {}",
                eventType, ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(),
                response.requestSucceeded());
    }

    @NonNull
    private String formatInfoMessage(@NonNull BundleVersionContext ctx, @NonNull String description) {
        // For example, name "app", version "1.0" and description "Xray is unavailable." give
        // "Release Bundle name: app version: 1.0 is not indexed, Xray is unavailable."
        return String.format("Release Bundle name: %s version: %s is not indexed, %s", ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), description);
    }

    @NonNull
    private String buildXrayStatusErrorMessage(@NonNull Exception e) {
        // Worked case: the message "timeout" with the cause IOException("reset") becomes "timeout,
        // java.io.IOException: reset". An empty or null message is replaced by the cause's string,
        // and when there is no cause the message is left unchanged.
        String errorMessage = e.getMessage();
        if (e.getCause() != null) {
            if (Strings.isNullOrEmpty(errorMessage)) {
                errorMessage = e.getCause().toString();
            } else {
                errorMessage += ", " + e.getCause().toString();
            }
        }

        return errorMessage;
    }

    @NonNull
    private ReleaseBundleV2StatusRequest buildReleaseBundleV2StatusRequest(@NonNull BundleVersionContext ctx) {
        // The status request identifies the bundle by name, version, repository and sha256, and
        // always asks about the promotion operation.
        return ReleaseBundleV2StatusRequest.builder()
                .name(ctx.getReleaseBundleName())
                .version(ctx.getReleaseBundleVersion())
                .repoKey(ctx.getRepositoryKey())
                .checksums(getBundleXraySha256(ctx))
                .operation(XRAY_STATUS_OPERATION)
                .build();
    }

    @NonNull
    private ReleaseBundleV2IndexRequest buildReleaseBundleV2IndexRequest(@NonNull BundleVersionContext ctx, @NonNull String eventType) {
        // The index request also carries the Artifactory id and the chosen event type, so the same
        // builder serves both indexing and deletion.
        return ReleaseBundleV2IndexRequest.builder()
                .artifactoryId(bridgeToArtifactory.getArtifactoryId())
                .eventType(eventType)
                .releaseBundleV2Name(ctx.getReleaseBundleName())
                .releaseBundleV2Repo(ctx.getRepositoryKey())
                .releaseBundleV2Version(ctx.getReleaseBundleVersion())
                .checksums(getBundleXraySha256(ctx))
                .build();
    }

    @NonNull
    private ChecksumData getBundleXraySha256(@NonNull BundleVersionContext ctx) {
        // The sha256 is fetched from the descriptor service again on every request build; this
        // service caches nothing.
        String sha256 = bundleDescriptorService.getBundleXraySha256(ctx);

        ChecksumData checksumData = new ChecksumData();
        checksumData.setSha256(sha256);

        return checksumData;
    }
}
