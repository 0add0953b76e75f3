/*
 * Returns the audit trail of one bundle after resolving its repository and project and checking
 * read permission. The latest audit records are enriched so promotion audits carry pre-promotion
 * data, completed pre-promotion audits are dropped, and for received bundles the creation and
 * target-promotion audits are removed. Each remaining record becomes a summary with a display
 * status and a generated summary when none was stored. A release_status is also added to a copy of
 * each record's context.
 */
package com.jalrenor.bh.command.audit;

import com.jalrenor.bh.context.request.audit.AuditsGetByBundleContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.resource.model.response.audit.GetAuditsResponse;
import com.jalrenor.bh.resource.model.response.audit.element.BundleAuditSummary;
import com.jalrenor.bh.resource.model.response.audit.formatter.BundleAuditSummaryFormatter;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetAuditsCommand {
    private final BundleAuditService auditService;
    private final BundleRecordService recordService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleEnvironmentService bundleEnvironmentService;

    public @NonNull GetAuditsResponse get(@NonNull AuditsGetByBundleContext ctx) {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // Fails through the record service if the bundle cannot be found, before any audits are
        // read.
        long bundleId = recordService.getBundleId(ctx);

        // Get latest audit records
        List<AuditRecord> allAudits = auditService.getAuditRecordsLatest(bundleId, true);

        // Enrich PROMOTION audits with PRE_PROMOTION data for summary generation
        List<AuditRecord> enrichedAllAudits = BundleAuditUtils.enrichPromotionContextWithPrePromotion(allAudits);

        // Filter out completed PRE-PROMOTION audits from final result
        List<AuditRecord> filteredAudits = auditService.filterOutCompletedPrePromotionAudits(enrichedAllAudits);

        // For received bundles, remove CREATION and TARGETS_PROMOTION audits
        filteredAudits = filterDistributionInternalAudits(filteredAudits);

        // Map to audit summary objects
        List<BundleAuditSummary> auditSummaries = mapAuditSummaries(ctx, filteredAudits);

        // total counts the filtered records, which matches the number of summaries because each
        // record maps to exactly one summary.
        return GetAuditsResponse.builder()
                .audits(auditSummaries)
                .total(filteredAudits.size())
                .build();
    }

    private @NonNull List<BundleAuditSummary> mapAuditSummaries(@NonNull AuditsGetByBundleContext ctx, @NonNull List<AuditRecord> audits) {
        // The release stage is looked up once per request and shared by every audit, both for
        // formatting summaries and for computing release status.
        String releaseStage = bundleEnvironmentService.getReleaseStageName(ctx.getProjectKey());

        return audits.stream()
                .map(audit -> mapAuditSummary(audit, releaseStage))
                .toList();
    }

    private @NonNull BundleAuditSummary mapAuditSummary(@NonNull AuditRecord audit, @NonNull String releaseStage) {
        // Audit summary is always present: either the stored one or an automatically generated one.
        String summary = audit.getEventSummary();
        // A stored summary always wins; the formatter runs only when the record has none.
        summary = Objects.nonNull(summary) ? summary : BundleAuditSummaryFormatter.formatSummary(audit, releaseStage);
        Map<String, Object> context = addVersionStatusToContext(audit, releaseStage);

        return BundleAuditSummary.builder()
                .serviceId(audit.getServiceId())
                .eventStatus(getEventStatusName(audit))
                .subjectType(audit.getSubjectType().name())
                .subjectReference(audit.getSubjectReference())
                .created(BundleDateTimeUtils.formatIsoDateTime(audit.getCreated()))
                .createdMillis(audit.getCreated())
                .createdBy(audit.getCreatedBy())
                .eventMessage(BundleMessageUtils.mapAuditMessage(audit).orElse(null))
                .context(context)
                .summary(summary)
                .build();
    }

    private static @NonNull List<AuditRecord> filterDistributionInternalAudits(@NonNull List<AuditRecord> audits) {
        // A single RECEIVED audit anywhere in the list marks the whole bundle as received. For
        // example, [RECEIVED, CREATION, PROMOTION] becomes [RECEIVED, PROMOTION], while a list
        // with no RECEIVED audit is returned untouched.
        boolean isReceivedBundle = audits.stream().anyMatch(audit -> audit.getSubjectType() == AuditSubjectType.RECEIVED);
        if (!isReceivedBundle) {
            return audits;
        }
        // The filtered result comes from toList and is therefore unmodifiable.
        return audits.stream().filter(audit ->
                audit.getSubjectType() != AuditSubjectType.CREATION && audit.getSubjectType() != AuditSubjectType.TARGETS_PROMOTION
        ).toList();
    }

    private static @NonNull String getEventStatusName(@NonNull AuditRecord audit) {
        // Maps internal statuses to the names shown to clients. ROLLING_BACK is reported as
        // DELETING, ROLLBACK_FAILED as DELETION_FAILED and MOVED as COMPLETED; every other status
        // keeps its own name.
        return switch (audit.getEventStatus()) {
            case ROLLING_BACK -> EventStatus.DELETING.name();
            case ROLLBACK_FAILED -> EventStatus.DELETION_FAILED.name();
            case MOVED -> EventStatus.COMPLETED.name();
            default -> audit.getEventStatus().name();
        };
    }

    private @NonNull Map<String, Object> addVersionStatusToContext(@NonNull AuditRecord audit, @NonNull String releaseStage) {
        // A null context becomes an empty map. Copying into updatedContext leaves the record's own
        // map unchanged, and any existing release_status key is overwritten.
        Map<String, Object> currentContext = Optional.ofNullable(audit.getContext()).orElse(new HashMap<>());
        Map<String, Object> updatedContext = new HashMap<>(currentContext);
        updatedContext.put("release_status", calculateReleaseStatus(audit, releaseStage));
        return updatedContext;
    }

    private @NonNull String calculateReleaseStatus(@NonNull AuditRecord audit, @NonNull String releaseStage) {
        // Only completed promotion audits get a computed release status; every other audit,
        // including failed or pending promotions, reports PRE_RELEASE.
        boolean isPromotionAudit = audit.getSubjectType() == AuditSubjectType.PROMOTION;
        boolean isCompleted = audit.getEventStatus() == EventStatus.COMPLETED;
        if (isPromotionAudit && isCompleted) {
            String stage = BundleAuditUtils.getPromotionStage(audit);
            // valueOf throws IllegalArgumentException if the stored authorization type is not an
            // exact enum name.
            PromotionAuthorizationType authType =
                    PromotionAuthorizationType.valueOf(BundleAuditUtils.getPromotionAuthorizationType(audit));
            // The result depends on the authorization type, the project's release stage and the
            // stage this promotion reached.
            return BundleReleaseStatusUtils.calculateReleaseStatus(authType, releaseStage, stage).name();
        }
        return ReleaseStatus.PRE_RELEASE.name();
    }
}
