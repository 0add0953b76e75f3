/*
 * Works out the Xray security status that gates an environment promotion of a release bundle. The
 * public entry skips the check for APPTRUST-origin bundles and for rollback promotions. Otherwise
 * it checks that Xray is enabled, available and new enough, then queries the bundle's scan status,
 * requesting indexing where needed. When the user is waiting, that query is retried with backoff.
 * A failure marks the promotion record FAILED, sets its Xray retrieval status to RECEIVED,
 * publishes a promotion-failed event and rethrows. The public entry also logs promotion metrics
 * whenever an exception escapes.
 */
package com.jalrenor.bh.command.promotion.base;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.service.xray.model.SecurityType;
import com.jalrenor.bh.service.xray.model.XrayStatus;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.feature.BundleFeature;
import com.jalrenor.bh.util.feature.BundleFeatureSupportUtils;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "promotionRecordService", "xrayService",
	"bundleRecordService", "bundleEventPublisherService", "bundleMetricsRegistry", "bundleMetricLogger"})))
public class BundlePromotionXrayCommand {

	// Used only to read the retry settings from system configuration.
	BundleArtifactoryConsumerBridge bridgeToArtifactory;
	BundlePromotionRecordService promotionRecordService;
	BundleXrayService xrayService;
	BundleRecordService bundleRecordService;
	BundleEventPublisherService bundleEventPublisherService;
	BundleMetricsRegistry bundleMetricsRegistry;
	BundleBackofficeMetricLogger bundleMetricLogger;

	// Metrics are logged here only on failure, and the exception is always rethrown after logging.
	@NonNull
	public BundleSecurityStatus getSecurityStatus(@NonNull BundleRecord bundleRecord, @NonNull PromotionCreateContext ctx,
	                                              @NonNull String env, @NonNull Map<String, List<String>> envRepos,
	                                              @NonNull Long promotionId, boolean isUserWaiting) {
		try {
			return getSecurityStatus(bundleRecord.getOrigin(), ctx, promotionId, isUserWaiting);
		} catch (BundleException ex) {
			// The exception's HTTP status picks the metric label: 403 gives BLOCKED, 404 gives
			// NOT_FOUND_IN_ARTIFACTORY, and any other code logs a null status.
			if (ex.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				bundleMetricLogger.logPromotionMetrics(bundleRecord, ctx, env, envRepos, XrayStatus.BLOCKED);
			} else if (ex.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				bundleMetricLogger.logPromotionMetrics(bundleRecord, ctx, env, envRepos, XrayStatus.NOT_FOUND_IN_ARTIFACTORY);
			} else {
				bundleMetricLogger.logPromotionMetrics(bundleRecord, ctx, env, envRepos, null);
			}
			throw ex;
		}
	}

	@NonNull
	private BundleSecurityStatus getSecurityStatus(@NonNull BundleOrigin origin, @NonNull PromotionCreateContext ctx,
	                                               @NonNull Long promotionId, boolean isUserWaiting) {
		// Rollback promotions and APPTRUST-origin bundles both get NOT_APPLICABLE with no status
		// string, so Xray is never contacted for them.
		if (origin != BundleOrigin.APPTRUST && !ctx.isRollbackPromotion()) {
			return attemptIndexAndGetStatusIfNeeded(ctx, promotionId, isUserWaiting);
		} else {
			return BundleSecurityStatus.builder().type(SecurityType.NOT_APPLICABLE).build();
		}
	}

	@NonNull
	@VisibleForTesting
	BundleSecurityStatus attemptIndexAndGetStatusIfNeeded(@NonNull PromotionCreateContext ctx, long promotionId, boolean isUserWaiting) {
		// This can throw instead of returning false when Xray is unavailable and promotion is not
		// allowed in that state; the promotion record is already marked failed by then.
		boolean isBundleXrayStatusNeeded = isBundleXrayStatusNeeded(ctx, promotionId);
		if (isBundleXrayStatusNeeded) {
			XrayStatus xrayStatus = attemptIndexAndGetStatus(ctx, promotionId, isUserWaiting);
			// The status string is the enum constant's toString, e.g. "ALLOWED" or
			// "NOT_MARKED_FOR_INDEX".
			return BundleSecurityStatus.builder().type(SecurityType.XRAY).status(xrayStatus.toString()).build();
		} else {
			return BundleSecurityStatus.builder().type(SecurityType.NOT_APPLICABLE).build();
		}
	}

	@VisibleForTesting
	@NonNull
	XrayStatus attemptIndexAndGetStatus(@NonNull PromotionCreateContext ctx, long promotionId, boolean isUserWaiting) {
		try {
			// With the defaults (5 s initial delay, 60 s cap, 35 retries) and Failsafe's default
			// doubling, waits run 5, 10, 20, 40 s and then 60 s each, about 1935 s in all.
			// Exceptions abort at once because the policy aborts on any Throwable. Without a
			// waiting user, NOT_INDEXED and IN_PROGRESS are returned after a single check.
			if (isUserWaiting) {
				return Failsafe.with(getRetryPolicy()).get(() -> attemptIndexAndGetStatusOnce(ctx, promotionId));
			} else {
				return attemptIndexAndGetStatusOnce(ctx, promotionId);
			}
		} catch (RuntimeException e) {
			String message = BundleLoggingUtils.getPublicErrorMessage(e);
			promotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.FAILED, message, PromotionType.ENVIRONMENT);

			// Mark the xray retrieval status as received
			promotionRecordService.updatePromotionXrayRetrievalStatusTx(promotionId, PromotionXrayRetrievalStatus.RECEIVED);

			publishPromotionFailed(ctx, promotionId, e);

			// The record and the event get the exception's public message, while the thrown
			// exception carries this promotion-level message instead.
			message = formatErrorMessage(ctx, "Failed during Xray scan phase");
			// A BundleException is wrapped by the factory with the new message; any other runtime
			// error becomes an internal server error.
			if (e instanceof BundleException be) {
				throw BundleExceptionFactory.buildWrappedException(be, message);
			} else {
				throw BundleExceptionFactory.buildInternalServerException(e, message);
			}
		}
	}

	@NonNull
	private XrayStatus attemptIndexAndGetStatusOnce(@NonNull PromotionCreateContext ctx, long promotionId) {
		Optional<ReleaseBundleV2StatusResponse> xrayStatusOpt = xrayService.bundleXrayStatus(ctx);
		// An absent response and an empty status string both count as a retrieval failure and are
		// not retried.
		if (xrayStatusOpt.isEmpty() || StringUtils.isEmpty(xrayStatusOpt.get().getStatus())) {
			String message = formatErrorMessage(ctx, "Failed to retrieve Xray scan status");
			throw BundleExceptionFactory.buildInternalServerException(message);
		}
		// The status text is upper-cased before enum lookup, so "in_progress" maps to IN_PROGRESS.
		// An unknown name makes valueOf throw IllegalArgumentException, which the caller turns
		// into an internal server error.
		XrayStatus xrayStatus = XrayStatus.valueOf(xrayStatusOpt.get().getStatus().toUpperCase());
		log.info(String.format("Xray scan status for Release Bundle %s: %s", ctx.getNameAndVersion(), xrayStatus));
		BundleRecord bundle = bundleRecordService.getBundleRecord(ctx);
		switch (xrayStatus) {
			// An index request is sent on every attempt that still sees NOT_INDEXED. The stuck
			// check then fails the promotion once the timeout has passed since promotion creation.
			case NOT_INDEXED:
				xrayService.indexBundle(ctx, bundle.getBundleId());
				if (isXrayScanStuck(ctx)) {
					String message = formatErrorMessage(ctx, "Xray scan is stuck");
					throw BundleExceptionFactory.buildInternalServerException(message);
				}
				break;
			// Marks the bundle as triggered, then keeps returning IN_PROGRESS for the retry policy
			// until the scan passes the stuck timeout.
			case IN_PROGRESS:
				updateBundleXrayTriggeringStatusIfNeeded(bundle);
				if (isXrayScanStuck(ctx)) {
					String message = formatErrorMessage(ctx, "Xray scan is still in progress");
					throw BundleExceptionFactory.buildInternalServerException(message);
				}
				break;
			case NOT_FOUND_IN_ARTIFACTORY:
				updateBundleXrayTriggeringStatusIfNeeded(bundle);
				String message = formatErrorMessage(ctx, "Failed to find Release Bundle in Artifactory");
				throw BundleExceptionFactory.buildNotFoundException(message);
			// No metric is reported for this status, unlike ALLOWED and BLOCKED.
			case NOT_MARKED_FOR_INDEX:
				updateBundleXrayTriggeringStatusIfNeeded(bundle);
				// Can proceed promotion
				break;
			case ALLOWED:
				updateBundleXrayTriggeringStatusIfNeeded(bundle);
				bundleMetricsRegistry.reportBundlePromotionXrayStatus(XrayStatus.ALLOWED);
				// Can proceed promotion
				break;
			// Produces a 403, which the public entry logs as BLOCKED; the message includes a
			// markdown "Details" link to the violations URL.
			case BLOCKED:
				updateBundleXrayTriggeringStatusIfNeeded(bundle);
				bundleMetricsRegistry.reportBundlePromotionXrayStatus(XrayStatus.BLOCKED);
				// Promotion is not allowed
				throw new BundleForbiddenException(
					"Promotion is blocked by Xray due to a policy violation. " +
						BundleMessageUtils.buildMarkdownLink("Details", xrayStatusOpt.get().getViolationsUrl()));
			// Reached only for enum constants not listed above.
			default:
				throw BundleExceptionFactory.buildInternalServerException(String.format(
					"Got unknown Xray status %s for Release Bundle %s", xrayStatus, ctx.getReleaseBundleName()));
		}
		return xrayStatus;
	}

	// The gates run in order: Xray disabled, then unavailable, then a version without bundle
	// indexing support. The first gate that applies decides the result, and true means a status
	// query is needed.
	private boolean isBundleXrayStatusNeeded(@NonNull PromotionCreateContext ctx, long promotionId) {
		if (!xrayService.isXrayEnabled()) {
			log.info(String.format("Xray scan is skipped for Release Bundle %s: Xray is not enabled", ctx.getNameAndVersion()));
			return false;
		}

		if (!xrayService.isXrayAvailable()) {
			// With this flag set, an unavailable Xray lets the promotion go ahead with
			// NOT_APPLICABLE security.
			if (xrayService.isAllowPromoteWhenXrayUnavailable()) {
				log.info(String.format(
					"Xray was found unavailable for Release Bundle %s: " +
						"Xray scanning status is skipped due to the 'AllowOperationsXrayUnavailable' flag being enabled.",
					ctx.getNameAndVersion()));
				return false;
			}
			// Update the promotion status to 'Failed'. Skip the Xray query entirely, as Xray is not available.
			promotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.FAILED, PromotionType.ENVIRONMENT);

			// Mark the xray retrieval status as received
			promotionRecordService.updatePromotionXrayRetrievalStatusTx(promotionId, PromotionXrayRetrievalStatus.RECEIVED);

			// This throw happens before the retrying call, so no promotion-failed event is
			// published on this path.
			throw BundleExceptionFactory.buildInternalServerException(formatErrorMessage(ctx, "Xray is unavailable"));
		}

		// Skip Xray Status check if the version doesn't support indexing
		String xrayVersion = xrayService.getXrayVersion();
		if (!BundleFeatureSupportUtils.isSupportedByXray(BundleFeature.BUNDLE_XRAY_INDEXING, xrayVersion)) {
			log.info(String.format("Xray version %s does not support indexing for Release Bundle V2 %s", xrayVersion,
				ctx.getReleaseBundleName()));
			return false;
		}
		return true;
	}

	@NonNull
	private RetryPolicy<XrayStatus> getRetryPolicy() {
		return RetryPolicy.<XrayStatus>builder()
			.withBackoff(getInitialDelay(), getMaxDelay(), ChronoUnit.SECONDS)
			.handleResult(XrayStatus.IN_PROGRESS)
			.handleResult(XrayStatus.NOT_INDEXED)
			.withMaxRetries(getMaxRetries())
			.abortOn(Throwable.class)
			.build();
	}

	private void updateBundleXrayTriggeringStatusIfNeeded(@NonNull BundleRecord bundleRecord) {
		// Compares against the record loaded at the start of this attempt, so a bundle already
		// TRIGGERED causes no write.
		if (bundleRecord.getXrayTriggeringStatus() != BundleXrayTriggeringStatus.TRIGGERED) {
			bundleRecordService.updateBundleXrayTriggeringStatusRecord(bundleRecord.getBundleId(), BundleXrayTriggeringStatus.TRIGGERED);
		}
	}

	private boolean isXrayScanStuck(@NonNull PromotionCreateContext ctx) {
		// Elapsed time is measured from the promotion context's creation, not from the scan start.
		// For example, a 600 s timeout gives 600000 ms, so a promotion created 11 minutes ago
		// counts as stuck.
		int stuckAfterMillis = xrayService.getBlockUnfinishedScansTimeoutSeconds() * 1000;
		boolean isStuck = Instant.now().toEpochMilli() - ctx.getCreatedMillis() > stuckAfterMillis;
		if (isStuck) {
			log.error(String.format("Release Bundle Xray scan is running for more than %s millis. " +
				"considering the scan to be stuck", stuckAfterMillis));
		}
		return isStuck;
	}

	@NonNull
	private String formatErrorMessage(@NonNull PromotionCreateContext ctx, @NonNull String description) {
		// For example, bundle "app:1.0" with "Xray is unavailable" gives "Promotion failed for
		// Release Bundle app:1.0: Xray is unavailable", if getNameAndVersion returns "app:1.0".
		return String.format("Promotion failed for Release Bundle %s: %s", ctx.getNameAndVersion(), description);
	}

	private int getInitialDelay() {
		return bridgeToArtifactory.getSysConfig().getInt("lifecycle.xray.retry.initialDelaySeconds", 5);
	}

	private int getMaxDelay() {
		return bridgeToArtifactory.getSysConfig().getInt("lifecycle.xray.retry.maxDelaySeconds", 60);
	}

	private int getMaxRetries() {
		// The default comment matches the backoff sum of about 1935 s, worked out at the retrying
		// call.
		return bridgeToArtifactory.getSysConfig().getInt("lifecycle.xray.retry.maxAttempts", 35); // ~30 minutes
	}

	private void publishPromotionFailed(@NonNull PromotionCreateContext ctx, long promotionId, RuntimeException e) {
		String message = BundleLoggingUtils.getPublicErrorMessage(e);
		// Loads the promotion record again to get its stage for the event payload.
		PromotionRecord promotionRecord = promotionRecordService.getPromotionRecord(promotionId);
		bundleEventPublisherService.publishPromotionFailedEvent(ctx, promotionRecord.getStage(), message);
	}
}
