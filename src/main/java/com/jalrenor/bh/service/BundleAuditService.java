package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.BundleAuditRecordDao;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.AuditSubjectTypeRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleJsonUtils;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;
import static com.jalrenor.bh.model.enums.status.EventStatus.DELETING;
import static com.jalrenor.bh.model.enums.status.EventStatus.DELETION_FAILED;
import static com.jalrenor.bh.model.enums.status.EventStatus.ROLLBACK_FAILED;
import static com.jalrenor.bh.model.enums.status.EventStatus.ROLLING_BACK;
import static com.jalrenor.bh.model.enums.status.EventStatus.UPDATING;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.EXTERNAL_EVIDENCE;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PRE_PROMOTION;
import static java.util.Comparator.comparingLong;
import static java.util.Objects.isNull;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.groupingBy;
import static org.springframework.transaction.annotation.Propagation.REQUIRES_NEW;

/**
 * Bundle audit services.
 */

@Slf4j
@RequiredArgsConstructor
public class BundleAuditService {

    private final BundleAuditRecordDao auditRecordDao;
    private final BundlePlatformService platformService;

    /**
     * REQUIRES_NEW commits this insert in its own transaction, so the record stays even if the
     * caller's transaction rolls back. This only takes effect when the call goes through the
     * Spring proxy, not when it comes from inside this class.
     */
    @Transactional(propagation = REQUIRES_NEW)
    public void appendAuditRecordTx(@NonNull Long releaseBundleId,
                                    @NonNull EventStatus eventStatus,
                                    @NonNull AuditSubjectType subjectType,
                                    @NonNull String subjectReference,
                                    @NonNull Long createdAt,
                                    @NonNull String createdBy,
                                    @Nullable String context,
                                    @Nullable String eventSummary,
                                    @Nullable String eventMessage) throws BundleException {
        appendAuditRecord(
                releaseBundleId,
                eventStatus,
                subjectType,
                subjectReference,
                createdAt,
                createdBy,
                context,
                eventSummary,
                eventMessage);
    }

    public void appendAuditRecord(@NonNull Long releaseBundleId,
                                  @NonNull EventStatus eventStatus,
                                  @NonNull AuditSubjectType subjectType,
                                  @NonNull String subjectReference,
                                  @NonNull Long createdAt,
                                  @NonNull String createdBy,
                                  @Nullable String context,
                                  @Nullable String eventSummary,
                                  @Nullable String eventMessage) throws BundleException {
        // Every record written through this overload is stamped with the current platform service
        // id.
        var serviceId = platformService.getServiceId();
        appendAuditRecord(
                releaseBundleId,
                serviceId,
                eventStatus,
                subjectType,
                subjectReference,
                createdAt,
                createdBy,
                context,
                eventSummary,
                eventMessage);
    }

    public void appendAuditRecord(
            @NonNull Long releaseBundleId,
            @NonNull String serviceId,
            @NonNull EventStatus eventStatus,
            @NonNull AuditSubjectType subjectType,
            @NonNull String subjectReference,
            @NonNull Long createdAt,
            @NonNull String createdBy,
            @Nullable String context,
            @Nullable String eventSummary,
            @Nullable String eventMessage) throws BundleException {

        // SQL failures from the insert are passed through interceptSqlException with this message.
        // The %d placeholder needs releaseBundleId to stay an integral type.
        interceptSqlException(() -> auditRecordDao.insertAuditRecord(
                        releaseBundleId,
                        serviceId,
                        eventStatus,
                        subjectType,
                        subjectReference,
                        createdAt,
                        createdBy,
                        context,
                        eventSummary,
                        eventMessage),
                "Failed to create an Audit record, releaseBundleId: %d, eventStatus: %s, subjectType: %s, " +
                        "subjectReference: %s, createdBy: %s", releaseBundleId, eventStatus, subjectType, subjectReference, createdBy);
    }

    public void appendPromotionAudit(@NonNull AuditPromotionContext auditContext,
                                     @NonNull PromotionRecord latestPromotion,
                                     @NonNull AuditSubjectType subjectType,
                                     @NonNull EventStatus eventStatus) {
        // The subject reference is the promotion id as decimal text, e.g. 42 becomes "42".
        String subjectReference = Long.toString(latestPromotion.getPromotionId());
        String auditContextJson = BundleJsonUtils.writeJsonSnakeCase(auditContext);
        // The time and user come from the moment of this call, not from the promotion record.
        appendAuditRecord(latestPromotion.getBundleId(), eventStatus, subjectType, subjectReference,
                Instant.now().toEpochMilli(), BundleAuthUtils.getCurrentUsername(), auditContextJson, null, null);
    }

    /**
     * Fetch audit records for a release bundle identifier.
     *
     * @param bundleId is a Release Bundle identifier
     * @return list of {@link AuditRecord}
     */
    @NonNull
    public List<AuditRecord> getAuditRecords(@NonNull Long bundleId) throws BundleException {
        return getAuditRecords(Set.of(bundleId));
    }

    /**
     * Fetch audit records for list of release bundle identifier.
     *
     * @param bundleIds is a list of release bundle identifier
     * @return list of {@link AuditRecord}
     */
    @NonNull
    public List<AuditRecord> getAuditRecords(@NonNull Set<Long> bundleIds) throws BundleException {
        // An empty set returns an empty list without querying and without the not-found error
        // below.
        if (bundleIds.isEmpty()) {
            log.info("No Release Bundle IDs were provided to retrieve audit records");
            return List.of();
        }

        var auditRecords = interceptSqlException(() -> auditRecordDao.selectAuditRecords(bundleIds),
                "Failed to retrieve audit records, releaseBundleIds count: %s", bundleIds.size());

        // A non-empty set with no rows throws not-found instead of returning empty. Every
        // getAuditRecordsLatest and getAuditSubjectRecordsMap overload inherits this.
        if (auditRecords.isEmpty()) {
            throw buildNotFoundException("No audit records were found for Release Bundle IDs: %s", bundleIds);
        }

        return auditRecords;
    }

    @NonNull
    public List<AuditRecord> getAuditRecordsLatest(@NonNull Long bundleId, boolean modifyHavingFirstCreated) throws BundleException {
        return getAuditRecordsLatest(bundleId, Map.of(), modifyHavingFirstCreated);
    }

    @NonNull
    public List<AuditRecord> getAuditRecordsLatest(@NonNull Long bundleId,
                                                   @NonNull Map<String, Object> contextFilters,
                                                   boolean modifyHavingFirstCreated) throws BundleException {
        return getAuditRecordsLatest(Set.of(bundleId), contextFilters, modifyHavingFirstCreated);
    }

    @NonNull
    public List<AuditRecord> getAuditRecordsLatest(@NonNull Set<Long> bundleIds,
                                                   boolean modifyHavingFirstCreated) throws BundleException {
        return getAuditRecordsLatest(bundleIds, Map.of(), modifyHavingFirstCreated);
    }

    /**
     * Returns list of audit records has latest status.
     *
     * @return List of {@link AuditRecord}. When modifyHavingFirstCreated is set, "created" is set to
     * the timestamp of the first event of the subject.
     */
    @NonNull
    public List<AuditRecord> getAuditRecordsLatest(@NonNull Set<Long> bundleIds,
                                                   @NonNull Map<String, Object> contextFilters,
                                                   boolean modifyHavingFirstCreated) throws BundleException {

        // Get all records.
        // For each group of audits by AuditSubjectKey sort them by timestamp, in order to get latest status.
        var auditsBySubjectKey = getAuditSubjectRecordsMap(bundleIds);
        // This yields one record per subject, except for UPDATE subjects, which can contribute
        // several.
        return flattenToLatest(auditsBySubjectKey, contextFilters, modifyHavingFirstCreated);
    }

    /**
     * Filters out completed PRE_PROMOTION audits from the given list.
     * <p>
     * This method removes audits of type {@link AuditSubjectType#PRE_PROMOTION} unless their
     * event status is {@link EventStatus#FAILED}. Other audits are preserved as-is.
     *
     * @param audits the list of audit records to be filtered, must not be {@code null}
     * @return a new list excluding PRE_PROMOTION audits that did not fail
     * @throws NullPointerException if {@code audits} is {@code null}
     */
    @NonNull
    public List<AuditRecord> filterOutCompletedPrePromotionAudits(@NonNull List<AuditRecord> audits) {
        // Every non-PRE_PROMOTION record is kept, and PRE_PROMOTION records are kept only when
        // FAILED. The result is unmodifiable.
        return audits.stream()
                .filter(audit -> audit.getSubjectType() != PRE_PROMOTION
                        || audit.getEventStatus() == EventStatus.FAILED)
                .toList();
    }

    /**
     * Result is sorted by time in descending order first element is the latest (most recent audit).
     */
    @NonNull
    public static List<AuditRecord> flattenToLatest(
            @NonNull Map<AuditSubjectKey, List<AuditRecord>> auditRecordMap,
            @NonNull Map<String, Object> contextFilters,
            boolean modifyHavingFirstCreated) {
        // Each subject list must already be sorted by created, ascending, because flatten takes
        // the last element as the latest. Context filters run after flattening, so they see the
        // merged evidence context of the latest record only. A subject whose latest record fails
        // the filter is dropped even if earlier records match.
        return auditRecordMap.entrySet()
                .stream()
                .flatMap(entry -> flatten(entry.getKey(), entry.getValue(), modifyHavingFirstCreated).stream())
                .filter(r -> isMatchingContextFilters(r, contextFilters))
                .sorted(comparingLong(AuditRecord::getCreated).reversed())
                .toList();
    }

    @NonNull
    public Map<AuditSubjectKey, List<AuditRecord>> getAuditSubjectRecordsMap(long bundleId) {
        return getAuditSubjectRecordsMap(Set.of(bundleId));
    }

    @NonNull
    private Map<AuditSubjectKey, List<AuditRecord>> getAuditSubjectRecordsMap(@NonNull Set<Long> bundleIds) {
        List<AuditRecord> auditRecords = getAuditRecords(bundleIds);
        // Grouping into LinkedList gives mutable lists, which removeFailedDeletionsOrRollbacks
        // needs for iterator.remove().
        Map<AuditSubjectKey, List<AuditRecord>> auditRecordMap = auditRecords.stream()
                .collect(groupingBy(
                        AuditSubjectKey::new,
                        Collectors.toCollection(LinkedList::new)));

        // This must run before sortAndMergeContext, which replaces each list with an unmodifiable
        // one. It therefore works on the order the DAO returned, not on created order.
        removeFailedDeletionsOrRollbacks(auditRecordMap);
        // Values are replaced with put for keys already present, which does not structurally
        // modify the map during forEach.
        sortAndMergeContext(auditRecordMap);
        return auditRecordMap;
    }

    /**
     * Determines whether the given audit record matches all specified context filters.
     * Each filter is a key-value pair where the key corresponds to a field in the context,
     * and the value is the expected value for that field.
     */
    private static boolean isMatchingContextFilters(@NonNull AuditRecord record, @NonNull Map<String, Object> contextFilters) {
        // A record without context matches only when no filters are given.
        if (isNull(record.getContext())) {
            return contextFilters.isEmpty();
        }
        for (Map.Entry<String, Object> property : contextFilters.entrySet()) {
            // Objects.equals compares type as well, so an Integer 1 filter does not match a Long 1
            // in the context. A null filter value matches a missing key.
            var value = record.getContext().get(property.getKey());
            if (!Objects.equals(value, property.getValue())) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public AuditRecord getAuditRecordLatest(
            @NonNull Long bundleId,
            @NonNull Map<String, Object> contextFilters,
            @NonNull AuditSubjectType... subjectTypes) {

        // The list is newest first, so this returns the most recent record of any listed type.
        // With no subject types given it always throws not-found.
        return getAuditRecordsLatest(bundleId, contextFilters, false).stream()
                .filter(r -> Arrays.stream(subjectTypes).anyMatch(type -> type.equals(r.getSubjectType())))
                .findFirst()
                .orElseThrow(() -> buildNotFoundException("No audit record was found"));
    }

    /**
     * We assume that when we find a transient record (deleting, rolling_back), and we've previously seen a deletion_failed
     * record, then the transient record indicates a deletion retry and is safe to remove it.
     */
    @VisibleForTesting
    void removeFailedDeletionsOrRollbacks(@NonNull Map<AuditSubjectKey, List<AuditRecord>> auditRecordMap) {
        // Failed deletions and rollbacks are always removed. A DELETING or ROLLING_BACK record is
        // removed only when it comes directly after one. For example, [UPDATING, DELETION_FAILED,
        // DELETING, DELETING] becomes [UPDATING, DELETING]. A ROLLBACK_FAILED followed by DELETING
        // also counts.
        auditRecordMap.values().forEach(records -> {
            boolean foundFailedStatus = false;
            ListIterator<AuditRecord> iterator = records.listIterator();
            while (iterator.hasNext()) {
                AuditRecord record = iterator.next();
                EventStatus status = record.getEventStatus();
                if (DELETION_FAILED.equals(status) || ROLLBACK_FAILED.equals(status)) {
                    foundFailedStatus = true;  // Record the failure state
                    iterator.remove();
                } else if ((DELETING.equals(status) || ROLLING_BACK.equals(status)) && foundFailedStatus) {
                    // A transient record directly following a failed one is a retry attempt and is removed
                    iterator.remove();
                    // Only one transient record per failure is treated as a retry.
                    foundFailedStatus = false;
                } else {
                    // For any other status, reset failed flag (meaning that the failure is not "sequential").
                    foundFailedStatus = false;
                }
            }
        });
    }

    /**
     * Sorts audit records by their creation time and merges context information from evidence records
     * (EXTERNAL_EVIDENCE subject type or EVIDENCE event status) into them.
     */
    private void sortAndMergeContext(@NonNull Map<AuditSubjectKey, List<AuditRecord>> auditRecords) {
        // For each group of audits by AuditSubjectKey sort them by timestamp, in order to get latest status
        auditRecords.forEach((subjectReference, records) -> {
            // If several records carry evidence context, findAny picks one of them, and only its
            // context is merged. EVIDENCE-status records are dropped from the list, but
            // EXTERNAL_EVIDENCE records with another status stay.
            var evidenceRecord = records.stream().filter(BundleAuditService::isAuditRecordWithEvidenceContext).findAny();
            var sortedRecords = records.stream()
                    .filter(record -> record.getEventStatus() != EventStatus.EVIDENCE)
                    .sorted(comparingLong(AuditRecord::getCreated)).toList();
            // Without evidence, the group becomes the sorted, unmodifiable list.
            if (evidenceRecord.isEmpty()) {
                auditRecords.put(subjectReference, sortedRecords);
                return;
            }
            // Update the map values to include the evidence record
            List<AuditRecord> sortedRecordsUpdated = new LinkedList<>();
            for (AuditRecord auditRecord : sortedRecords) {
                // A record with no context gets a fresh map, so after merging it has a non-null
                // context and can then match context filters. Evidence values overwrite record
                // values with the same key.
                Map<String, Object> context = ofNullable(auditRecord.getContext()).orElseGet(LinkedHashMap::new);
                ofNullable(evidenceRecord.get().getContext()).ifPresent(context::putAll);
                // The merged context goes into a new record built from the old one.
                auditRecord = auditRecord.toBuilder().context(context).build();
                sortedRecordsUpdated.add(auditRecord);
            }
            auditRecords.put(subjectReference, sortedRecordsUpdated);
        });
    }

    private static boolean isAuditRecordWithEvidenceContext(AuditRecord record) {
        // Either condition alone marks a record as evidence.
        return record.getSubjectType() == EXTERNAL_EVIDENCE || record.getEventStatus() == EventStatus.EVIDENCE;
    }

    /**
     * Build audit Bundle records by subject Type count.
     */
    @NonNull
    public Set<AuditSubjectTypeRecord> getAuditBundlesVersionsRecordsCountBySubjectType(
            @NonNull List<AuditSubjectType> subjectTypes,
            @NonNull EventStatus eventStatus,
            @NonNull Set<String> repoKeys,
            @Nullable String from,
            @Nullable String to) throws BundleException {

        // Null from or to values are passed to the DAO unchanged.
        return interceptSqlException(
                () -> auditRecordDao.selectAuditBundlesVersionsRecordsCountBySubjectType(
                        subjectTypes, eventStatus, repoKeys, from, to),
                "Failed to retrieve Audit records");
    }

    @NonNull
    public Optional<AuditRecord> getReceivedAudit(long bundleId) throws BundleException {
        return interceptSqlException(
                () -> auditRecordDao.selectReceivedAuditByBundleId(bundleId),
                "Failed to retrieve RECEIVED audit record, releaseBundleId: %d", bundleId);
    }

    @NonNull
    private static List<AuditRecord> flatten(AuditSubjectKey auditSubject, List<AuditRecord> auditRecordsSorted, boolean modifyHavingFirstCreated) {
        // UPDATE subjects keep their history, minus intermediate UPDATING records, and
        // modifyHavingFirstCreated is ignored for them.
        if (auditSubject.subjectType() == AuditSubjectType.UPDATE) {
            return filterIntermediateAndEmptyUpdates(auditRecordsSorted);
        }
        if (auditRecordsSorted.isEmpty()) {
            return List.of();
        }
        // Get the latest status by subject.
        var latestRecord = auditRecordsSorted.getLast();

        // Setup "created" with the timestamp we start the first audit
        long created = modifyHavingFirstCreated ? auditRecordsSorted.getFirst().getCreated() : latestRecord.getCreated();
        // For example, with records created at 100, 250 and 400, the record at 400 is returned
        // with created 100 when the flag is set, and 400 otherwise.
        return List.of(latestRecord.toBuilder()
                .created(created)
                .build());
    }

    @NonNull
    private static List<AuditRecord> filterIntermediateAndEmptyUpdates(@NonNull List<AuditRecord> auditRecordsSorted) {
        return IntStream.range(0, auditRecordsSorted.size())
                .filter(index -> {
                    AuditRecord record = auditRecordsSorted.get(index);
                    // UPDATING is kept only as the last element. [UPDATING, UPDATING, FAILED]
                    // becomes [FAILED], and [FAILED, UPDATING] is kept whole.
                    return record.getEventStatus() != UPDATING || (index == auditRecordsSorted.size() - 1);
                })
                .mapToObj(auditRecordsSorted::get)
                .toList();
    }
}
