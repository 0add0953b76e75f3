/*
 * Lists release bundle versions grouped by promotion environment label. It resolves the bundle
 * repository and project on the context, checks read permission, and fetches records keyed by
 * environment label. It turns each label's list into an environment summary. Each record is first
 * reshaped into an extended bundle record so the shared version-summary builder can be reused,
 * then narrowed into the environment view. The "New" label is built from the bundle record alone,
 * while every other label takes its stage, time and status from the record's promotion.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.BundleGetVersionsCommand;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsGetContext;
import com.jalrenor.bh.dao.record.BundlePromotionRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.environment.BundleVersionEnvironment;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleEnvironmentSummary;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleVersionSummary;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleVersionsByPromotionEnvResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * A command to get release bundle versions per promotion environment
 */
@RequiredArgsConstructor
public class BundleGetVersionsPromotionsCommand {
    // No release stage is looked at here: every version counts as pre-release
    private static final String NO_RELEASE_STAGE = "";

    private final BundleRecordService bundleRecordService;
    private final BundlePermissionValidator bundlePermissionValidator;

    /**
     * Steps run in a fixed order: the repository and project are resolved on the context, read
     * permission is checked, and only then are records queried and mapped.
     */
    @NonNull
    public GetBundleVersionsByPromotionEnvResponse get(@NonNull BundleVersionsPromotionsGetContext ctx) throws BundleException {
        // Resolve bundle repository key
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Validate permissions
        bundlePermissionValidator.validateBundleReadPermitted(ctx);

        // Query for bundle versions by promotion environment
        Map<String, List<BundlePromotionRecord>> recordsByEnv = bundleRecordService.getBundleRecordsByPromotionEnv(ctx);

        // Map DB records to summaries
        List<BundleEnvironmentSummary> environments = mapBundleRecordToSummary(recordsByEnv);

        // Return response
        return GetBundleVersionsByPromotionEnvResponse.builder().environments(environments).build();
    }

    @NonNull
    private static List<BundleEnvironmentSummary> mapBundleRecordToSummary(@NonNull Map<String, List<BundlePromotionRecord>> recordsByEnv) {
        // The list is sized to the number of labels because exactly one environment summary is
        // added per map entry; environments appear in the map's iteration order.
        List<BundleEnvironmentSummary> mapped = new ArrayList<>(recordsByEnv.size());
        recordsByEnv.forEach((label, records) -> {
            // For example, an entry "New" mapped to two records yields one environment labelled
            // New holding two versions, each showing its bundle's status.
            List<BundleVersionSummary> summaries = convertRecordsToSummaries(label, records);
            mapped.add(buildBundleEnvironmentSummary(label, summaries));
        });
        return mapped;
    }

    @NonNull
    private static List<BundleVersionSummary> convertRecordsToSummaries(@NonNull String label,
                                                                        @NonNull List<BundlePromotionRecord> records) {
        // This gives one version summary per record, in list order; an empty list gives an
        // environment with no versions.
        return records.stream()
                .map(record -> getBundleVersionSummary(label, record))
                .toList();
    }

    @NonNull
    private static BundleVersionSummary getBundleVersionSummary(@NonNull String env, @NonNull BundlePromotionRecord record) {
        // The status is chosen apart from the summary and then written over the summary's status
        // as the enum name, so a promoted version shows its promotion status, not its bundle
        // status.
        BundleVersionSummary summary;
        EventStatus status;

        // The "New" environment has no promotion, so the bundle record and its status are used
        if (env.equals("New")) {
            // A null promotion is passed here; the two maps are empty and the release stage is the
            // fixed class constant.
            summary = BundleGetVersionsCommand.buildBundleVersionSummary(toRecordExtended(record.getBundle(), null), Map.of(), Map.of(), NO_RELEASE_STAGE);
            status = record.getBundle().getStatus();
        } else {
            // The record's promotion must be present here, because both the extended record and
            // the status are read from it.
            summary = BundleGetVersionsCommand.buildBundleVersionSummary(toRecordExtended(record.getBundle(), record.getPromotion()), Map.of(), Map.of(), NO_RELEASE_STAGE);
            status = record.getPromotion().getStatus();
        }

        // Set status
        summary.setStatus(status.name());

        return summary;
    }

    @NonNull
    private static BundleEnvironmentSummary buildBundleEnvironmentSummary(@NonNull String label,
                                                                          @NonNull List<BundleVersionSummary> versionSummaries) {
        // Each version summary is narrowed to the environment view, and fields not copied by
        // toVersionEnvironment are dropped.
        return BundleEnvironmentSummary.builder()
                .label(label)
                .versions(versionSummaries.stream().map(BundleGetVersionsPromotionsCommand::toVersionEnvironment).toList())
                .build();
    }

    @NonNull
    private static BundleRecordExtended toRecordExtended(@NonNull BundleRecord bundle, @Nullable PromotionRecord promotion) {
        // Only the promotion's stage, creation time and authorization type are copied; a null
        // promotion gives null, 0 and UNDEFINED instead.
        return BundleRecordExtended.builder()
                .bundleRecord(bundle)
                .currentEnvironment(promotion == null ? null : promotion.getStage())
                .currentPromotionCreated(promotion == null ? 0 : promotion.getCreatedAt())
                .promotionAuthorizationType(promotion == null ? PromotionAuthorizationType.UNDEFINED : promotion.getAuthorizationType())
                .build();
    }

    @NonNull
    private static BundleVersionEnvironment toVersionEnvironment(@NonNull BundleVersionSummary summary) {
        // releaseBundleStatus takes the summary status, which getBundleVersionSummary has already
        // replaced with the bundle or promotion status name.
        return BundleVersionEnvironment.builder()
                .repositoryKey(summary.getRepositoryKey())
                .releaseBundleName(summary.getReleaseBundleName())
                .releaseBundleVersion(summary.getReleaseBundleVersion())
                .releaseBundleStatus(summary.getStatus())
                .created(summary.getCreated())
                .releaseStatus(summary.getReleaseStatus())
                .tag(summary.getTag())
                .build();
    }
}
