/*
 * Builds paged promotion listings for a release bundle, either across the bundle or for one
 * version. Each public get resolves repository and project on the context, checks read permission,
 * loads promotion records, then collects the bundle ids those records belong to. Those ids drive
 * two audit queries: an optional one for the latest promotion messages keyed by promotion id, and
 * one for completed, moved or deleted promotion audits grouped by bundle id. Every promotion
 * record is turned into a summary that takes its source environment from the grouped audits and
 * its messages from the first map, while the total comes from a separate count query.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.message.EventMessage;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsResponse;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionSummary;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleRequestUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Command to get Release Bundle promotions by Bundle Name, or by Bundle Name and Version.
 */
@RequiredArgsConstructor
public class BundleGetPromotionsCommand {

    private final BundlePromotionService promotionService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleAuditService auditService;
    /**
     * Factory whose get() supplies the validator used for the read check before any records are
     * loaded.
     */
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Executes the business logic for getting promotions, then maps the result to the response model.
     *
     * @param ctx - context for getting promotions
     * @return {@link GetPromotionsResponse}
     * @throws BundleException - populated by the corresponding service
     */
    @NonNull
    public GetPromotionsResponse get(@NonNull PromotionsGetByBundleContext ctx) throws BundleException {
        // Runs before the permission check and the record lookup, which both receive this same
        // context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // Keys are promotion records and values their bundle records; bundle ids and the repo,
        // name and version of each summary are later read from the values.
        Map<PromotionRecord, BundleRecord> records = promotionService.getBundleWithPromotionRecords(ctx);

        var includeMessages = BundleRequestUtils.getIncludeMessagesParam(ctx.getInclude());
        // The set removes duplicates: three promotions of the same version yield one bundle id, so
        // each audit query asks for that bundle once.
        var bundleIds = records.values().stream()
                .map(BundleRecord::getBundleId)
                .collect(Collectors.toSet());

        // Null when messages were not requested; getEventMessages treats null as no messages for
        // every promotion.
        Map<Long, AuditRecord> promotionMessages = getPromotionMessages(includeMessages, bundleIds);
        Map<Long, List<AuditRecord>> promotionAuditsByBundleId = getPromotionAuditRecordsByBundleIds(bundleIds);
        // Unlike the version path there is no early return, so an empty map still runs both audit
        // queries with an empty id set, plus the count query.
        List<BundlePromotionSummary> promotions = buildPromotionSummaries(records, promotionAuditsByBundleId, promotionMessages);

        // Total is counted separately rather than taken from the list size, and offset and limit
        // are echoed from the context.
        return GetPromotionsResponse.builder()
                .promotions(promotions)
                .total(promotionRecordService.getPromotionsCount(ctx))
                .offset(ctx.getOffset())
                .limit(ctx.getLimit())
                .build();
    }

    /**
     * Executes the business logic for getting promotions, then maps the result to the response model.
     *
     * @param ctx - context for getting promotions
     * @return {@link GetPromotionsResponse}
     * @throws BundleException - populated by the corresponding service
     */
    @NonNull
    public GetPromotionsResponse get(@NonNull PromotionsGetByVersionContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // No bundle records are loaded on this path, so bundle ids come from the promotion records
        // themselves.
        List<PromotionRecord> promotionRecords = promotionService.getPromotionRecords(ctx);
        Set<Long> bundleIds = promotionRecords.stream().map(PromotionRecord::getBundleId).collect(Collectors.toSet());
        if (bundleIds.isEmpty()) {
            // No promotions: returns an empty page with total 0 without running the audit or count
            // queries.
            return GetPromotionsResponse.builder()
                    .promotions(List.of())
                    .total(0)
                    .offset(ctx.getOffset())
                    .limit(ctx.getLimit())
                    .build();
        }

        var includeMessages = BundleRequestUtils.getIncludeMessagesParam(ctx.getInclude());

        Map<Long, AuditRecord> promotionMessages = getPromotionMessages(includeMessages, bundleIds);
        Map<Long, List<AuditRecord>> promotionAuditsByBundleId = getPromotionAuditRecordsByBundleIds(bundleIds);
        // This overload takes repo, name and version from the context for every summary instead of
        // from bundle records.
        List<BundlePromotionSummary> promotions = buildPromotionSummaries(ctx, promotionRecords, promotionAuditsByBundleId, promotionMessages);

        return GetPromotionsResponse.builder()
                .promotions(promotions)
                .total(promotionRecordService.getPromotionsCount(ctx))
                .offset(ctx.getOffset())
                .limit(ctx.getLimit())
                .build();
    }

    /**
     * Fetches all audit records of the given bundles, keeps only PROMOTION subjects in COMPLETED,
     * MOVED or DELETED status, and groups them by release bundle id; groupingBy keeps each list in
     * the order the audit service returned it. A bundle with no matching record gets no key, which
     * is why buildPromotionSummary uses getOrDefault.
     */
    @NonNull
    private Map<Long, List<AuditRecord>> getPromotionAuditRecordsByBundleIds(@NonNull Set<Long> bundleIds) {
        List<AuditRecord> allAuditRecords = auditService.getAuditRecords(bundleIds);
        return allAuditRecords.stream()
                .filter(auditRecord -> auditRecord.getSubjectType() == AuditSubjectType.PROMOTION
                        && (auditRecord.getEventStatus() == EventStatus.COMPLETED ||
                        auditRecord.getEventStatus() == EventStatus.MOVED ||
                        auditRecord.getEventStatus() == EventStatus.DELETED))
                .collect(Collectors.groupingBy(AuditRecord::getReleaseBundleId));
    }

    /**
     * Returns null rather than an empty map when messages were not requested, so the latest-audit
     * query is skipped entirely.
     */
    @Nullable
    private Map<Long, AuditRecord> getPromotionMessages(boolean includeMessages, @NonNull Set<Long> bundleIds) {
        Map<Long, AuditRecord> promotionMessages = null;
        if (includeMessages) {
            promotionMessages = collectLatestPromotionAudits(bundleIds);
        }
        return promotionMessages;
    }

    /**
     * Keys each latest PROMOTION or TARGETS_PROMOTION audit by its subject reference parsed as a
     * long, the promotion id getEventMessages looks up. A non-numeric reference makes
     * Long.parseLong throw NumberFormatException, and two kept records with the same reference
     * make toMap throw IllegalStateException.
     */
    @NonNull
    private Map<Long, AuditRecord> collectLatestPromotionAudits(@NonNull Set<Long> bundleIds) throws BundleException {
        return auditService.getAuditRecordsLatest(bundleIds, false).stream()
                .filter(auditRecord ->
                        auditRecord.getSubjectType() == AuditSubjectType.PROMOTION ||
                                auditRecord.getSubjectType() == AuditSubjectType.TARGETS_PROMOTION)
                .collect(Collectors.toMap(
                        auditRecord -> Long.parseLong(auditRecord.getSubjectReference()),
                        Function.identity()));
    }

    @NonNull
    private List<BundlePromotionSummary> buildPromotionSummaries(@NonNull Map<PromotionRecord, BundleRecord> records,
                                                                 @NonNull Map<Long, List<AuditRecord>> auditsByBundleId,
                                                                 @Nullable Map<Long, AuditRecord> promotionMessages) {
        // Summary order follows the iteration order of the map the service returns.
        return records.entrySet().stream()
                .map(entry -> {
                    PromotionRecord promotionRecord = entry.getKey();
                    String repoKey = entry.getValue().getBundleRepo();
                    String bundleName = entry.getValue().getBundleName();
                    String bundleVersion = entry.getValue().getBundleVersion();
                    return buildPromotionSummary(promotionRecord, repoKey, bundleName, bundleVersion, auditsByBundleId, promotionMessages);
                })
                .toList();
    }

    @NonNull
    private List<BundlePromotionSummary> buildPromotionSummaries(@NonNull PromotionsGetByVersionContext ctx,
                                                                 @NonNull List<PromotionRecord> promotionRecords,
                                                                 @NonNull Map<Long, List<AuditRecord>> auditsByBundleId,
                                                                 @Nullable Map<Long, AuditRecord> promotionMessages) {
        String repoKey = ctx.getRepositoryKey();
        String bundleName = ctx.getReleaseBundleName();
        String bundleVersion = ctx.getReleaseBundleVersion();
        return promotionRecords.stream()
                .map(promotionRecord -> buildPromotionSummary(promotionRecord, repoKey, bundleName, bundleVersion, auditsByBundleId, promotionMessages))
                .toList();
    }

    @NonNull
    private BundlePromotionSummary buildPromotionSummary(@NonNull PromotionRecord promotionRecord,
                                                         @NonNull String repoKey,
                                                         @NonNull String bundleName,
                                                         @NonNull String bundleVersion,
                                                         @NonNull Map<Long, List<AuditRecord>> auditsByBundleId,
                                                         @Nullable Map<Long, AuditRecord> promotionMessages) {
        // Empty when messages were not requested or this promotion has no latest audit.
        List<EventMessage> eventMessages = getEventMessages(promotionRecord, promotionMessages);

        // A bundle without matching audits yields an empty list, which makes the source
        // environment an empty string.
        List<AuditRecord> auditRecords = auditsByBundleId.getOrDefault(promotionRecord.getBundleId(), List.of());
        String sourceEnvironment = getSourceEnvironment(promotionRecord, auditRecords);

        // environment and stage both carry the record's stage; created is the ISO text of the same
        // createdAt value given raw in createdMillis.
        return BundlePromotionSummary.builder()
                .status(promotionRecord.getStatus().toString())
                .repositoryKey(repoKey)
                .releaseBundleName(bundleName)
                .releaseBundleVersion(bundleVersion)
                .environment(promotionRecord.getStage())
                .stage(promotionRecord.getStage())
                .sourceEnvironment(sourceEnvironment)
                .serviceId(promotionRecord.getServiceId())
                .created(BundleDateTimeUtils.formatIsoDateTime(promotionRecord.getCreatedAt()))
                .createdBy(promotionRecord.getCreatedBy())
                .createdMillis(promotionRecord.getCreatedAt())
                .messages(eventMessages)
                .xrayRetrievalStatus(promotionRecord.getRetrievalStatus().toString())
                .build();
    }

    /**
     * Returns the environment of the first audit record of another promotion that follows the given
     * promotion's audit records, or an empty string if there is none.
     */
    @NonNull
    private String getSourceEnvironment(@NonNull PromotionRecord record, @NonNull List<AuditRecord> auditRecords) {
        // Subject references are strings, so the promotion id is compared as its decimal text.
        // Example: id 7 and references 5, 7, 7, 9 in list order: dropWhile drops 5, skip removes
        // the first 7, filter drops the second 7, and the record for 9 is chosen, so its context's
        // environment value is returned. If 7 never appears, nothing else follows it, or the
        // chosen record has no context or no environment entry, the result is empty.
        var promotionId = String.valueOf(record.getPromotionId());
        return auditRecords.stream()
                .dropWhile(ar -> !ar.getSubjectReference().equals(promotionId))
                .skip(1)
                .filter(ar -> !ar.getSubjectReference().equals(promotionId))
                .findFirst()
                .flatMap(ar -> Optional.ofNullable(ar.getContext())
                        .map(ctx -> ctx.get("environment"))
                        .map(Object::toString))
                .orElse("");
    }

    @NonNull
    private static List<EventMessage> getEventMessages(@NonNull PromotionRecord record, @Nullable Map<Long, AuditRecord> promotionAudits) {
        // A null map and a promotion with no entry both end in an empty list, never null.
        return Optional.ofNullable(promotionAudits)
                .map(audits -> audits.get(record.getPromotionId()))
                .map(BundleMessageUtils::mapAuditMessages)
                .orElse(List.of());
    }
}
