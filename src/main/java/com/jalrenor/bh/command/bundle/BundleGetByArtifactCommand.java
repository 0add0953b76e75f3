/*
 * Finds release bundles that contain an artifact, given its path or SHA-256, and keeps only those
 * the caller may read. Because unreadable bundles are dropped, the query is repeated with a
 * growing offset until a page is filled with readable bundles or the store runs out. The readable
 * records are then mapped to summaries. Each summary carries a release status computed from the
 * project's release stage, which is fetched once per project, and an origin label.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.context.request.bundle.BundlesByArtifactContext;
import com.jalrenor.bh.dao.record.BundleByArtifactRecord;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.resource.model.response.bundle.GetBundlesByArtifactResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleByArtifactSummary;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.util.BundleDateTimeUtils.formatIsoDateTime;
import static com.jalrenor.bh.util.BundleProjectUtils.extractProjectKey;
import static com.jalrenor.bh.util.BundleReleaseStatusUtils.calculateReleaseStatus;
import static org.apache.commons.lang3.StringUtils.isBlank;

@RequiredArgsConstructor
public class BundleGetByArtifactCommand {

    private final BundleRecordService bundleRecordService;

    private final BundleEnvironmentService environmentService;

    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetBundlesByArtifactResponse getBundlesByArtifactPathAndSha256(@NonNull BundlesByArtifactContext ctx) {

        // At least one search key is required; when both are given, both are passed through the
        // context to the query.
        if (isBlank(ctx.getArtifactPath()) && isBlank(ctx.getSha256())) {
            throw buildBadRequestException("Either artifact_path or sha256 must be provided");
        }

        // The offset counts raw records scanned, not readable ones, so the returned offset tells
        // the next request where scanning stopped.
        int offset = ctx.getOffset();
        List<BundleByArtifactRecord> readableRecords = new LinkedList<>();
        List<BundleByArtifactRecord> records;

        // Example with limit 10: the first page has 10 records and 4 are readable, so the offset
        // grows by 10 and the query runs again. A second page of 10 records has 3 readable, giving
        // a total of 7, so it runs again. A third page with 5 records ends the loop because that
        // page was not full.
        do {
            records = bundleRecordService.getBundlesByArtifact(ctx);
            offset += addReadableBundles(ctx, records, readableRecords);
            // The context is rebuilt with the new offset so the next query starts after the
            // records already scanned, and its limit is reused in the response.
            ctx = ctx.toBuilder().offset(offset).build();
        } while (isNotFullPage(ctx, records, readableRecords));

        List<BundleByArtifactSummary> bundles = mapBundleSummaries(readableRecords);
        // The returned offset is the position after the last scanned record, so it can be used to
        // request the next page.
        return GetBundlesByArtifactResponse.builder()
                .releaseBundles(bundles)
                .offset(offset)
                .limit(ctx.getLimit())
                .build();
    }

    private int addReadableBundles(@NonNull BundlesByArtifactContext ctx,
            @NonNull List<BundleByArtifactRecord> records,
            @NonNull List<BundleByArtifactRecord> readableRecords) {

        int offsetDelta = 0;
        for (BundleByArtifactRecord record : records) {
            // Each record is counted before the permission check, so unreadable records are
            // skipped for good. When the loop breaks early, the rest of that page is not counted
            // and will be returned by the next request.
            offsetDelta++;

            if (isBundleReadPermitted(record)) {
                readableRecords.add(record);

                if (readableRecords.size() == ctx.getLimit()) {
                    break;
                }
            }
        }

        return offsetDelta;
    }

    private boolean isNotFullPage(@NonNull BundlesByArtifactContext ctx,
            @NonNull List<BundleByArtifactRecord> records,
            @NonNull List<BundleByArtifactRecord> readableRecords) {
        // The query repeats only when the last page was full, so more rows may exist, and the
        // readable total is still below that page's size.
        return records.size() > readableRecords.size()
                && records.size() == ctx.getLimit();
    }

    private boolean isBundleReadPermitted(@NonNull BundleByArtifactRecord record) {
        return permissionValidator.get()
                .isBundleReadPermitted(record.getRepoKey(), record.getBundleName(), extractProjectKey(record.getRepoKey()));
    }

    @NonNull
    private List<BundleByArtifactSummary> mapBundleSummaries(@NonNull List<BundleByArtifactRecord> records) {
        Map<String, String> releaseStages = getReleaseStages(records);
        return records.stream().map(record -> mapBundleSummary(record, releaseStages)).toList();
    }

    @NonNull
    private Map<String, String> getReleaseStages(@NonNull List<BundleByArtifactRecord> records) {
        Map<String, String> releaseStages = new HashMap<>();
        records.forEach(record -> {
            String projectKey = extractProjectKey(record.getRepoKey());
            // computeIfAbsent queries the environment service only once for each distinct project
            // key among the records.
            releaseStages.computeIfAbsent(projectKey, environmentService::getReleaseStageName);
        });

        return releaseStages;
    }

    @NonNull
    private BundleByArtifactSummary mapBundleSummary(@NonNull BundleByArtifactRecord record,
            @NonNull Map<String, String> releaseStages) {

        String projectKey = extractProjectKey(record.getRepoKey());
        return BundleByArtifactSummary.builder()
                .releaseBundleName(record.getBundleName())
                .releaseBundleVersion(record.getBundleVersion())
                .origin(resolveOrigin(record))
                .projectKey(projectKey)
                .status(record.getStatus().name())
                .createdBy(record.getCreatedBy())
                .created(formatIsoDateTime(record.getCreatedAt()))
                .tag(record.getTag())
                .releaseStatus(getReleaseStatus(record, releaseStages.get(projectKey)))
                .currentStage(record.getCurrentStage())
                .draft(record.isDraft())
                .build();
    }

    @NonNull
    private String getReleaseStatus(@NonNull BundleByArtifactRecord record, @NonNull String releaseStage) {
        String currentStage = record.getCurrentStage();
        PromotionAuthorizationType authType = record.getAuthorizationType();
        // The release status depends on the record's promotion authorization type, the project's
        // release stage and the record's current stage.
        return calculateReleaseStatus(authType, releaseStage, currentStage).name();
    }

    @NonNull
    private String resolveOrigin(@NonNull BundleByArtifactRecord record) {
        // Received bundles, and any bundle in a repository whose key ends in "-jfds", are reported
        // as "target"; all others are reported as "source".
        if (record.getOrigin() == BundleOrigin.RECEIVED) {
            return "target";
        }

        // Repositories ending in "-jfds" also hold received bundles
        return record.getRepoKey().endsWith("-jfds")
                ? "target"
                : "source";
    }
}
