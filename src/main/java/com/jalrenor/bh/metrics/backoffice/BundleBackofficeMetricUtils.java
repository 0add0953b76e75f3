/*
 * Holds the metric names, label keys and label values used by the backoffice metric logger, along
 * with helpers that turn nullable values and collections into label strings. Null inputs become
 * empty strings, since immutable label maps reject nulls. Collections become either a summed
 * number or a comma-joined list that is deduplicated and sorted, so equal inputs give equal labels
 * whatever their order.
 */
package com.jalrenor.bh.metrics.backoffice;

import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;
import com.jalrenor.bh.service.xray.model.XrayStatus;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.metrics.backoffice.utils.MetricsUtils;

@Slf4j
@UtilityClass
public class BundleBackofficeMetricUtils {

    /**
     * The action metric counts create and delete events, and the promoted metric counts promote
     * and rollback events.
     */
    public static final String RELEASE_BUNDLE_ACTION_METRIC = "jfrt_rlm_release_bundle_action";
    public static final String RELEASE_BUNDLE_PROMOTED_METRIC = "jfrt_rlm_release_bundle_promoted";

    public static final String RELEASE_BUNDLE_ID = "release_bundle_id";
    public static final String RELEASE_BUNDLE_NAME = "release_bundle_name";
    public static final String RELEASE_BUNDLE_VERSION = "release_bundle_version";
    public static final String RELEASE_BUNDLE_VERSION_DRAFT = "release_bundle_version_draft";
    public static final String RELEASE_BUNDLE_CREATION_METHOD = "creation_method";
    public static final String RELEASE_BUNDLE_TRIGGER_SOURCE = "trigger_source";
    public static final String RELEASE_BUNDLE_ACTION = "action";
    public static final String RELEASE_BUNDLE_ACTION_STATUS = "action_status";
    public static final String RELEASE_BUNDLE_ORIGIN = "release_bundle_origin";
    public static final String RELEASE_BUNDLE_SIZE = "release_bundle_size";
    public static final String RELEASE_BUNDLE_ARTIFACTS_COUNT = "total_artifact_count";
    public static final String RELEASE_BUNDLE_PACKAGE_TYPES = "package_types";
    public static final String RELEASE_BUNDLE_SIGNING_KEY = "signing_key";
    public static final String RELEASE_BUNDLE_TARGET_ENV = "target_env";
    public static final String RELEASE_BUNDLE_TARGET_REPO = "target_repo";
    public static final String RELEASE_BUNDLE_PROMOTION_TYPE = "promotion_type";
    public static final String RELEASE_BUNDLE_XRAY_STATUS = "xray_status";
    public static final String RELEASE_BUNDLE_PROJECT_KEY = "project_key";

    /**
     * The two values written to the action_status label.
     */
    public static final String ACTION_STATUS_FAILED = "failed";
    public static final String ACTION_STATUS_SUCCESS = "success";

    public static final String CREATE_ACTION = "create";
    public static final String DELETE_ACTION = "delete";
    public static final String PROMOTE_ACTION = "promote";
    public static final String ROLLBACK_ACTION = "rollback";

    @NonNull
    static String asString(@Nullable XrayStatus xrayStatus) {
        // A null status becomes empty; otherwise its toString is lowercased.
        return Objects.isNull(xrayStatus) ? StringUtils.EMPTY : xrayStatus.toString().toLowerCase();
    }

    @NonNull
    static String asString(@NonNull BundleSecurityStatus securityStatus) {
        // A blank status, whether empty or only whitespace, becomes empty; any other status is
        // lowercased.
        return StringUtils.isBlank(securityStatus.getStatus()) ? StringUtils.EMPTY : securityStatus.getStatus().toLowerCase();
    }

    /**
     * A null map logs a warning and yields an empty string. Otherwise every repo name across all
     * environments is anonymized and comma-joined in map iteration order, without deduplication or
     * sorting, and an empty map yields an empty string with no warning.
     */
    @NonNull
    static String getTargetReposAnonymized(@Nullable Map<String, List<String>> envRepos) {
        if (Objects.isNull(envRepos)) {
            log.warn("Environment repositories is empty");
            return StringUtils.EMPTY;
        }
        return envRepos.values().stream()
            .flatMap(Collection::stream)
            .map(MetricsUtils::anonymize)
            .collect(Collectors.joining(","));
    }

    @NonNull
    static String asString(@Nullable PromotionOperationType operationType) {
        return Objects.isNull(operationType) ? StringUtils.EMPTY : operationType.toString().toLowerCase();
    }

    @NonNull
    static String asString(@Nullable String signingKeyName) {
        return Objects.isNull(signingKeyName) ? StringUtils.EMPTY : signingKeyName;
    }

    @NonNull
    static <T> String asStringTotalArtifactsSize(@NonNull Collection<T> sourceItems, @NonNull ToLongFunction<T> sizeExtractor) {
        long sum = sourceItems.stream()
            .mapToLong(sizeExtractor)
            .sum();
        return Long.toString(sum);
    }

    @NonNull
    static <T> String asStringPackageTypes(@NonNull Collection<T> items, @NonNull Function<T, String> packageTypeExtractor) {
        return items.stream()
            .map(packageTypeExtractor)
            .distinct()
            .sorted()
            .collect(Collectors.joining(","));
    }

    @NonNull
    static String asStringCreationMethods(@NonNull List<InnerSource<?>> sources) {
        return sources.stream()
            .map(source -> source.getSourceType().getType().toUpperCase())
            .distinct()
            .sorted()
            .collect(Collectors.joining(","));
    }

    @NonNull
    static String asStringCreationMethodsFromSources(@NonNull List<BundlePredicateSource> sources) {
        return sources.stream()
            .map(source -> source.getSourceType().getType().toUpperCase())
            .distinct()
            .sorted()
            .collect(Collectors.joining(","));
    }
}
