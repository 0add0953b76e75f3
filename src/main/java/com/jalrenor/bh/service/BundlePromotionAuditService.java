package com.jalrenor.bh.service;

import com.jalrenor.bh.context.request.bundle.internal.BundleStagesBoardGetContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;
import com.jalrenor.bh.util.PromotionAuthTypeUtil;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;

@Slf4j
@AllArgsConstructor
public class BundlePromotionAuditService {

    private final BundleAuditService auditService;
    private final BundleRecordService bundleRecordService;

    /**
     * Retrieves bundle versions with their audits, applying various filters.
     *
     * @param ctx          The context identifying the bundle versions to load
     * @param filterByType Set of audit types to include (empty means include all types)
     * @param orderBy      The ordering applied to the bundle versions
     * @param offset       The offset for pagination
     * @param limit        The limit for pagination
     * @return A map of bundle versions to their filtered audits
     */
    @NonNull
    public Map<BundleRecord, List<AuditRecord>> getBundlesWithAudits(@NonNull BundleStagesBoardGetContext ctx,
                                                                     @NonNull Set<AuditSubjectType> filterByType,
                                                                     @NonNull String orderBy,
                                                                     @NonNull Long offset,
                                                                     @NonNull Long limit) {
        // Offset and limit page the bundle versions, not their audits, so each returned bundle
        // carries all its matching audits.
        List<BundleRecord> bundles = bundleRecordService.getBundleVersions(ctx, orderBy, offset, limit);
        return getBundlesWithAudits(bundles, filterByType);
    }

    /**
     * Retrieves the audits of the given bundle versions, applying the filters of the method above.
     *
     * @param bundles      The bundle versions
     * @param filterByType Set of audit types to include (empty means include all types)
     * @return A map of bundle versions to their filtered audits
     */
    @NonNull
    public Map<BundleRecord, List<AuditRecord>> getBundlesWithAudits(@NonNull List<BundleRecord> bundles,
                                                                     @NonNull Set<AuditSubjectType> filterByType) {
        // Duplicate bundle ids collapse here, so audits are fetched once per id.
        Set<Long> bundleIds = bundles.stream().map(BundleRecord::getBundleId).collect(Collectors.toSet());
        List<AuditRecord> audits = auditService.getAuditRecords(bundleIds);

        audits = filterAuditsBySubjectTypes(audits, filterByType);

        // Filter out internal federation audits
        audits = filterAuditsByFederationPrefix(audits);

        // This must run after the federation filter so federated DELETED audits cannot hide local
        // promotions.
        audits = filterAuditsByDeletedStatus(audits);

        // Filter out rollback audits without RollbackContext (legacy rollbacks)
        audits = filterLegacyPromotionRollbacks(audits);

        return mapBundlesToAudits(bundles, audits);
    }


    /**
     * Maps bundle versions to their corresponding audits, ensuring all versions have an entry.
     *
     * @param bundles The list of bundle versions
     * @param audits  The list of audits
     * @return A map of bundle versions to their audits
     */
    @NonNull
    private Map<BundleRecord, List<AuditRecord>> mapBundlesToAudits(@NonNull List<BundleRecord> bundles,
                                                                    @NonNull List<AuditRecord> audits) {
        // creates a map of bundle ID to bundle record
        Map<Long, BundleRecord> bundleIdsToVersions = new HashMap<>();
        // creates a map of bundle records to an empty list for audits
        Map<BundleRecord, List<AuditRecord>> bundleVersionsToAudits = new LinkedHashMap<>();
        // A LinkedHashMap keeps the bundle order from getBundleVersions, and bundles without
        // audits still get an empty list. If two records share a bundle id, both stay as keys, but
        // all audits go to the later one.
        for (BundleRecord bundle : bundles) {
            bundleIdsToVersions.put(bundle.getBundleId(), bundle);
            bundleVersionsToAudits.put(bundle, new LinkedList<>());
        }
        // populates the empty list of audits with all the audits for the given record
        for (AuditRecord audit : audits) {
            // Every audit must belong to one of the given bundles. An unknown id gives a null
            // bundle, and the add below then throws.
            BundleRecord bundle = bundleIdsToVersions.get(audit.getReleaseBundleId());
            bundleVersionsToAudits.get(bundle).add(audit);
        }
        // returns a map of bundle records with a list of their corresponding audits. returns empty list if no audits
        return bundleVersionsToAudits;
    }

    @NonNull
    private List<AuditRecord> filterAuditsBySubjectTypes(@NonNull List<AuditRecord> audits, @NonNull Set<AuditSubjectType> filterByType) {
        // An empty filter returns the input list unchanged rather than filtering everything out.
        return filterByType.isEmpty() ? audits : audits.stream()
                .filter(audit -> filterByType.contains(audit.getSubjectType()))
                .toList();
    }

    @NonNull
    private List<AuditRecord> filterAuditsByFederationPrefix(@NonNull List<AuditRecord> audits) {
        return audits.stream()
                .filter(audit -> !BundleFederationService.isFederatedSubjectReference(audit.getSubjectReference()))
                .toList();
    }

    @NonNull
    private List<AuditRecord> filterAuditsByDeletedStatus(@NonNull List<AuditRecord> audits) {
        // Deleted references are gathered from every remaining audit, not only promotions. A
        // DELETED audit of any subject type hides all PROMOTION audits with the same subject
        // reference. Because this runs after the type filter, excluding the DELETED audit's type
        // in filterByType keeps those promotions visible.
        Set<String> deletedIds = collectDeletedSubjectRefs(audits);

        return audits.stream()
                .filter(audit -> !isDeletedPromotionAudit(audit, deletedIds))
                .toList();
    }

    /**
     * Filters out rollback audits that don't have RollbackContext.
     *
     * @param audits List of audits to filter.
     * @return List of audits with valid rollback audits (those with RollbackContext).
     */
    @NonNull
    private List<AuditRecord> filterLegacyPromotionRollbacks(@NonNull List<AuditRecord> audits) {
        return audits.stream()
                .filter(this::isNotLegacyPromotionRollback)
                .toList();
    }

    private boolean isNotLegacyPromotionRollback(@NonNull AuditRecord audit) {
        // Only PROMOTION_ROLLBACK audits are checked; every other subject type passes through.
        return audit.getSubjectType() != AuditSubjectType.PROMOTION_ROLLBACK
                || BundleAuditUtils.getRollbackContext(audit).isPresent();
    }

    /**
     * Determines if an audit represents a deleted promotion that should be filtered out.
     *
     * @param audit      The audit to check.
     * @param deletedIds Subject references of promotions that are deleted.
     * @return True if the audit is a deleted promotion.
     */
    private boolean isDeletedPromotionAudit(@NonNull AuditRecord audit, @NonNull Set<String> deletedIds) {
        String subjectRef = audit.getSubjectReference();
        return audit.getSubjectType() == AuditSubjectType.PROMOTION && deletedIds.contains(subjectRef);
    }

    /**
     * Extracts subject references of audits that have been deleted.
     *
     * @param audits List of audits to filter.
     * @return Set of subject references that are deleted.
     */
    @NonNull
    private Set<String> collectDeletedSubjectRefs(@NonNull List<AuditRecord> audits) {
        return audits.stream()
                .filter(audit -> audit.getEventStatus() == EventStatus.DELETED)
                .map(AuditRecord::getSubjectReference)
                .collect(Collectors.toSet());
    }

    /**
     * Groups audits by their subject key.
     *
     * @param audits List of audits to group.
     * @return Map of subject keys to their audits.
     */
    @NonNull
    public static Map<AuditSubjectKey, List<AuditRecord>> groupAuditsBySubjectKey(@NonNull List<AuditRecord> audits) {
        // The returned map has no defined key order, but each list keeps the encounter order of
        // the input.
        return audits.stream()
                .collect(Collectors.groupingBy(AuditSubjectKey::new));
    }

    /**
     * Reduces audit groups to their latest audit and sorts them by creation time in descending order.
     *
     * @param auditsBySubjectKey Map of subject keys to their audits.
     * @return List of latest audits, sorted by creation time descending.
     */
    @NonNull
    public static List<AuditRecord> reduceToLatestAudits(@NonNull Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey) {
        // The sort uses the initial creation time written in by the mapping step, not the latest
        // audit's time. This restores a stable order after groupingBy's unordered map.
        return auditsBySubjectKey.values().stream()
                .map(BundlePromotionAuditService::getLatestAuditWithInitialCreatedAt)
                .sorted(Comparator.comparingLong(AuditRecord::getCreated).reversed())
                .toList();
    }

    /**
     * Takes the first audit of a group and gives it the creation timestamp of the last audit in the group.
     *
     * @param audits List of audits for a specific subject key.
     * @return Latest audit with the initial creation timestamp.
     */
    @NonNull
    private static AuditRecord getLatestAuditWithInitialCreatedAt(@NonNull List<AuditRecord> audits) {
        // The group keeps the input order, so the first element is taken as the latest audit and
        // the last as the earliest. For a group [created=300, created=100], the result is the
        // first record with created=100. A group ordered oldest-first would swap both. Groups from
        // groupingBy are never empty, so getFirst and getLast do not throw here.
        long lastCreatedAt = audits.getLast().getCreated();
        return audits.getFirst().toBuilder().created(lastCreatedAt).build();
    }

    /**
     * Determines the UI release status based on authorization type and stage comparison.
     *
     * @param releaseStage The target stage for release.
     * @param audit        The audit record containing authorization info.
     * @return The calculated release status.
     */
    @NonNull
    public static ReleaseStatus getReleaseStatus(@NonNull String releaseStage, @Nullable AuditRecord audit) {
        // A null audit yields an empty current stage for the status calculation.
        String currentStage = Optional.ofNullable(audit)
                .map(BundleAuditUtils::getPromotionStage)
                .orElse("");
        PromotionAuthorizationType authType = PromotionAuthTypeUtil.extractAuthorizationType(audit);
        return BundleReleaseStatusUtils.calculateReleaseStatus(authType, releaseStage, currentStage);
    }

    /**
     * Finds the first matching stage allocation audit from a list of latest audits.
     *
     * @param latestAudits        List of latest audits to search.
     * @param auditsBySubjectKey  Complete set of audits grouped by subject key (to check allocation status).
     * @param allocationStatuses  Audit statuses considered to allocate a bundle to a bundle stage.
     * @return Optional audit if found, empty otherwise.
     */
    @NonNull
    public static Optional<AuditRecord> getLatestStageAudit(
            @NonNull List<AuditRecord> latestAudits,
            @NonNull Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey,
            @NonNull EventStatus... allocationStatuses) {
        // latestAudits is expected newest-first, so findFirst yields the most recent allocating
        // subject.
        return latestAudits.stream()
                .filter(audit -> isStageAllocationAudit(audit, auditsBySubjectKey, allocationStatuses))
                .findFirst();
    }

    /**
     * Checks if a creation or promotion subject group reaches an allocation status before any failed or moved audit.
     *
     * @param latestAudit        The latest audit to check (used to get the subject key).
     * @param auditsBySubjectKey Complete set of audits grouped by subject key.
     * @param allocationStatuses Audit statuses regarded as having allocated a bundle to a stage.
     * @return True if an allocation status is found in the group before any failed or moved audit.
     */
    private static boolean isStageAllocationAudit(@NonNull AuditRecord latestAudit,
                                                  @NonNull Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey,
                                                  @NonNull EventStatus... allocationStatuses) {
        // The key must be present in auditsBySubjectKey, or get returns null and the loop throws.
        // latestAudits should therefore come from the same grouping.
        AuditSubjectKey key = new AuditSubjectKey(latestAudit);
        // A failed or moved audit met before an allocation status rules the whole subject out.
        for (AuditRecord auditBySubjectKey : auditsBySubjectKey.get(key)) {
            EventStatus status = auditBySubjectKey.getEventStatus();
            // This depends only on the key, so any subject other than CREATION or PROMOTION is
            // rejected on the first iteration.
            if (key.subjectType() != AuditSubjectType.CREATION && key.subjectType() != AuditSubjectType.PROMOTION) {
                return false;
            }

            // The first FAILED, MOVED or allocation status in the group's order decides the
            // result. Later audits are never examined.
            if (status == EventStatus.FAILED || status == EventStatus.MOVED) {
                return false;
            }
            if (ArrayUtils.contains(allocationStatuses, status)) {
                return true;
            }
        }
        // This is also reached for an empty allocationStatuses array, which therefore never
        // matches.
        return false;
    }
}
