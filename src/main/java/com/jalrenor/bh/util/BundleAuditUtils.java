/*
 * Reads typed values out of an audit record's context map and turns audit records into
 * BundleAuditEvent responses. Every context getter goes through getContextObject, so a null
 * record, null context or absent key falls back to that getter's default.
 * buildLatestAuditEventWithPrePromotionData expects audits newest first: it reports a failed
 * pre-promotion at the head directly; otherwise it builds from the newest non-pre-promotion record
 * and, for a promotion, merges in the linked pre-promotion's context and summary when that check
 * ended in WARNING. The rollback helpers find the newest completed rollback and let it replace the
 * latest event when it is strictly newer.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionPathMapping;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.environment.BundleAuditEvent;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.status.EventStatus.FAILED;
import static com.jalrenor.bh.resource.model.response.audit.formatter.BundleAuditSummaryFormatter.formatSummary;
import static java.util.Objects.nonNull;
import static java.util.Optional.ofNullable;

@UtilityClass
public class BundleAuditUtils {

    @NonNull
    public Set<String> getIncludedRepositoryKeys(@Nullable AuditRecord audit) {
        // A value that is not a collection yields an empty set; Set.copyOf drops duplicate keys
        // and returns an unmodifiable set.
        return getContextObject("included_repository_keys", audit)
                .filter(Collection.class::isInstance)
                .map(context -> (Collection<String>) context)
                .map(Set::copyOf)
                .orElse(Set.of());
    }

    @NonNull
    public Set<String> getExcludedRepositoryKeys(@Nullable AuditRecord audit) {
        // Follows the same rules as the included keys, read from the excluded_repository_keys
        // entry instead.
        return getContextObject("excluded_repository_keys", audit)
                .filter(Collection.class::isInstance)
                .map(context -> (Collection<String>) context)
                .map(Set::copyOf)
                .orElse(Set.of());
    }

    @NonNull
    public String getPromotionStage(@Nullable AuditRecord audit) {
        // Any stored value is rendered with toString, so a non-string environment value still
        // yields text; nothing stored gives an empty string.
        return getContextObject("environment", audit)
                .map(Object::toString)
                .orElse(StringUtils.EMPTY);
    }

    @NonNull
    public String getRollbackSource(@Nullable AuditRecord audit) {
        // The nested rollback map's from_environment entry is cast to String; a missing map or key
        // gives an empty string because Optional.map turns a null result into empty.
        return getRollbackContext(audit)
                .map(context -> (String) context.get("from_environment"))
                .orElse(StringUtils.EMPTY);
    }

    @NonNull
    public String getRollbackTarget(@Nullable AuditRecord audit) {
        // Unlike the source, a blank or missing target becomes the label Unassigned; for example,
        // a to_environment of two spaces yields Unassigned.
        return getRollbackContext(audit)
                .map(context -> (String) context.get("to_environment"))
                .filter(StringUtils::isNotBlank)
                .orElse("Unassigned");
    }

    @NonNull
    public PromotionOperationType getPromotionOperationType(@Nullable AuditRecord audit) {
        // The stored text must match a constant name exactly, because valueOf throws
        // IllegalArgumentException otherwise; with no value at all, the operation defaults to
        // COPY.
        return getContextObject("operation_type", audit)
                .map(Object::toString)
                .map(PromotionOperationType::valueOf)
                .orElse(PromotionOperationType.COPY);
    }

    @NonNull
    public String getPromotionAuthorizationType(@Nullable AuditRecord audit) {
        // The value is returned as text without parsing, so an unknown stored value passes through
        // unchanged; no value gives the UNDEFINED constant's string form.
        return getContextObject("promotion_authorization_type", audit)
                .map(Object::toString)
                .orElse(PromotionAuthorizationType.UNDEFINED.toString());
    }

    @NonNull
    public List<AuditPromotionPathMapping> getPathMappings(@Nullable AuditRecord audit) {
        // Each list entry is cast to a map with input, output and package_type keys; a value that
        // is not a list gives an empty list, and toList returns an unmodifiable result.
        return getContextObject("path_mappings", audit)
                .filter(List.class::isInstance)
                .map(mappings -> (List<Map<String, Object>>) mappings)
                .map(mappings -> mappings.stream().map(BundleAuditUtils::getPathMapping).toList())
                .orElse(List.of());
    }

    @NonNull
    private AuditPromotionPathMapping getPathMapping(@NonNull Map<String, Object> pathMapping) {
        // Missing keys become null fields rather than errors, while a value of another type fails
        // the String cast.
        return AuditPromotionPathMapping.builder()
                .input((String) pathMapping.get("input"))
                .output((String) pathMapping.get("output"))
                .packageType((String) pathMapping.get("package_type"))
                .build();
    }

    @NonNull
    public Optional<Map<String, Object>> getRollbackContext(@Nullable AuditRecord audit) {
        // Only a Map value counts as rollback context; any other type yields empty, which the
        // source and target getters turn into their defaults.
        return getContextObject("rollback", audit)
                .filter(Map.class::isInstance)
                .map(context -> (Map<String, Object>) context);
    }

    @NonNull
    public BundleAuditEvent buildLatestAuditEventWithPrePromotionData(@NonNull List<AuditRecord> audits,
                                                                      @NonNull String releaseStage) {
        // An empty history is reported as not found rather than built into an empty event.
        if (audits.isEmpty()) {
            throw buildNotFoundException("Release Bundle audit not found");
        }
        // The first element is taken as newest, so callers must pass the list sorted newest first.
        AuditRecord latestAudit = audits.getFirst();
        // A failed pre-promotion at the head takes precedence over any older promotion record: its
        // event carries its own summary plus a pre_promotion_status entry.
        if (latestAudit.getSubjectType() == AuditSubjectType.PRE_PROMOTION && latestAudit.getEventStatus() == FAILED) {
            return buildPrePromotionFailedEvent(latestAudit, releaseStage);
        }
        // Skips pre-promotion records; for example, [PRE_PROMOTION WARNING, PROMOTION COMPLETED]
        // builds from the PROMOTION record, and a list holding only pre-promotions ends in a
        // server error.
        AuditRecord latestOperationAudit = getLatestNonPrePromotionAudit(audits);
        BundleAuditEvent result = createAuditEvent(latestOperationAudit, releaseStage, null);
        BundleAuditEvent.BundleAuditEventBuilder resultBuilder = result.toBuilder();
        // When the status is not an error, the summary message is cleared, so only error events
        // keep text from the record itself.
        if (!latestOperationAudit.getEventStatus().isError()) {
            resultBuilder.message(null);
        }
        // This runs after the message was cleared, so a WARNING pre-promotion summary can still
        // become the message of a completed promotion.
        if (latestOperationAudit.getSubjectType() == AuditSubjectType.PROMOTION) {
            enrichWithPrePromotionData(latestOperationAudit, audits, resultBuilder);
        }
        return resultBuilder.build();
    }

    /**
     * Creates a BundleAuditEvent from an AuditRecord.
     *
     * @param auditRecord           The audit record
     * @param releaseStage          The promotion stage name
     * @param additionalContext     Optional additional context to include
     * @return The created BundleAuditEvent
     */
    @NonNull
    public BundleAuditEvent createAuditEvent(@NonNull AuditRecord auditRecord,
                                             @NonNull String releaseStage,
                                             @Nullable Map<String, Object> additionalContext) {
        // A stored summary takes precedence, and one is formatted from the record and stage only
        // when it is null, so an empty stored summary is kept as is.
        String summary = auditRecord.getEventSummary();
        String message = nonNull(summary) ? summary : formatSummary(auditRecord, releaseStage);
        Map<String, Object> auditContext = auditRecord.getContext();
        // The context is copied before merging, so extra entries never change the record, and
        // additionalContext wins on key clashes; without extra entries, the record's own map
        // instance is passed through.
        if (nonNull(additionalContext)) {
            auditContext = new HashMap<>(ofNullable(auditContext).orElse(Map.of()));
            auditContext.putAll(additionalContext);
        }
        return BundleAuditEvent.builder()
                .status(auditRecord.getEventStatus())
                .created(BundleDateTimeUtils.formatIsoDateTime(auditRecord.getCreated()))
                .context(auditContext)
                .message(message).build();
    }

    /**
     * Gets the latest rollback audit from the list of audits.
     *
     * @param audits sorted list of audits, newest first
     * @return the latest completed rollback audit, or empty if none found before the latest completed promotion
     */
    @NonNull
    public Optional<AuditRecord> getLatestRollbackAudit(@NonNull List<AuditRecord> audits) {
        // Walks from newest to oldest and ignores records that are not COMPLETED; a completed
        // promotion met first means any older rollback is superseded, so [ROLLBACK FAILED,
        // PROMOTION COMPLETED, ROLLBACK COMPLETED] gives empty.
        for (AuditRecord audit : audits) {
            if (audit.getEventStatus() == COMPLETED) {
                if (audit.getSubjectType() == AuditSubjectType.PROMOTION_ROLLBACK) {
                    return Optional.of(audit);
                }
                if (audit.getSubjectType() == AuditSubjectType.PROMOTION) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Creates a rollback audit event from a rollback AuditRecord.
     *
     * @param rollbackAuditRecord the rollback audit record
     * @return BundleAuditEvent representing the rollback
     */
    @NonNull
    public BundleAuditEvent createRollbackAuditEvent(@NonNull AuditRecord rollbackAuditRecord) {
        // Unlike createAuditEvent, the text comes from eventMessage rather than the summary, and
        // it is cleared for a completed rollback so only unfinished or failed ones show a message.
        var status = rollbackAuditRecord.getEventStatus();
        return BundleAuditEvent.builder()
                .created(BundleDateTimeUtils.formatIsoDateTime(rollbackAuditRecord.getCreated()))
                .message(status == COMPLETED ? null : rollbackAuditRecord.getEventMessage())
                .context(rollbackAuditRecord.getContext())
                .status(status)
                .build();
    }

    /**
     * Returns the rollback event when its audit is newer than the latest event's audit.
     *
     * @param latestEvent         the built latest promotion event
     * @param rollbackAuditRecord the rollback audit record
     * @return rollback event if its created timestamp is strictly later, otherwise latestEvent
     */
    @NonNull
    public BundleAuditEvent applyRollbackOverrideIfNeeded(@NonNull BundleAuditEvent latestEvent,
                                                          @NonNull AuditRecord rollbackAuditRecord) {
        // The event holds created only as ISO text, so it is parsed back to compare with the
        // record's numeric timestamp; equal timestamps keep the latest event.
        long latestEventCreated = BundleDateTimeUtils.parseIsoDateTime(latestEvent.getCreated());
        if (rollbackAuditRecord.getCreated() > latestEventCreated) {
            return createRollbackAuditEvent(rollbackAuditRecord);
        }
        return latestEvent;
    }

    /**
     * Finds the latest non-PRE_PROMOTION audit and THROWS 500 exception if none found.
     */
    @NonNull
    private AuditRecord getLatestNonPrePromotionAudit(@NonNull List<AuditRecord> audits) {
        // The search follows list order, so with newest-first input it picks the newest operation
        // record.
        return audits.stream()
                .filter(audit -> audit.getSubjectType() != AuditSubjectType.PRE_PROMOTION)
                .findFirst()
                .orElseThrow(() -> buildInternalServerException("Unable to build latest audit event. Missing audit records"));
    }

    /**
     * Records the status of a PRE_PROMOTION audit in its context as "pre_promotion_status", as the events built from a
     * pre-promotion carry it.
     */
    public void updatePrePromotionStatus(@NonNull AuditRecord audit) {
        // Mutates the record's own context map in place, so that map must accept put; records of
        // other subjects, or with a null context, are left untouched.
        if (audit.getSubjectType() == AuditSubjectType.PRE_PROMOTION && nonNull(audit.getContext())) {
            audit.getContext().put("pre_promotion_status", audit.getEventStatus().toString());
        }
    }

    /**
     * Enriches the audit event builder with context from the associated PRE_PROMOTION condition evaluation.
     */
    public void enrichWithPrePromotionData(@NonNull AuditRecord latestAudit,
                                            @NonNull List<AuditRecord> audits,
                                            @NonNull BundleAuditEvent.BundleAuditEventBuilder builder) {
        // Any missing link ends the chain quietly: a null context, no pre_promotion_id, or no
        // matching PRE_PROMOTION record in the list leaves the builder unchanged.
        ofNullable(latestAudit.getContext())
                .flatMap(context -> ofNullable((String) context.get("pre_promotion_id")))
                .flatMap(prePromotionId -> getPrePromotionRecord(prePromotionId, audits))
                .ifPresent(prePromotionRecord -> applyPrePromotionData(latestAudit, prePromotionRecord, builder));
    }

    /**
     * Applies pre-promotion status, context, and message when the pre-promotion result is a warning.
     */
    private void applyPrePromotionData(@NonNull AuditRecord latestAuditRecord,
                                       @NonNull AuditRecord prePromotionRecord,
                                       @NonNull BundleAuditEvent.BundleAuditEventBuilder builder) {
        EventStatus prePromotionStatus = prePromotionRecord.getEventStatus();
        // Any other pre-promotion status leaves the promotion event exactly as built.
        if (prePromotionStatus == EventStatus.WARNING) {
            enrichBuilderWithPrePromotionContext(latestAuditRecord, prePromotionRecord, prePromotionStatus, builder);
            applyPrePromotionMessage(prePromotionRecord, builder);
        }
    }

    /**
     * Enriches the builder's context with pre-promotion status and context data.
     */
    private void enrichBuilderWithPrePromotionContext(@NonNull AuditRecord latestAuditRecord,
                                                      @NonNull AuditRecord prePromotionRecord,
                                                      @NonNull EventStatus prePromotionStatus,
                                                      @NonNull BundleAuditEvent.BundleAuditEventBuilder builder) {
        // Works on a new map so neither record is modified, and replaces the context that
        // createAuditEvent set on the builder.
        Map<String, Object> eventContext = new HashMap<>(ofNullable(latestAuditRecord.getContext()).orElse(new HashMap<>()));
        eventContext.put("pre_promotion_status", prePromotionStatus.toString());
        // Pre-promotion entries are added last, so they overwrite promotion keys of the same name,
        // including any pre_promotion_status carried in the pre-promotion context.
        ofNullable(prePromotionRecord.getContext()).ifPresent(eventContext::putAll);
        builder.context(eventContext);
    }

    /**
     * Applies the PRE_PROMOTION summary to the builder when it exists and is not blank.
     */
    private void applyPrePromotionMessage(@NonNull AuditRecord prePromotionAuditRecord,
                                          @NonNull BundleAuditEvent.BundleAuditEventBuilder builder) {
        String prePromotionSummary = prePromotionAuditRecord.getEventSummary();
        // A blank summary keeps the builder's current message, which may already be null after the
        // non-error clearing step.
        if (StringUtils.isNotBlank(prePromotionSummary)) {
            builder.message(prePromotionSummary);
        }
    }


    /**
     * Gets the pre-promotion record with the given ID from the audit list.
     */
    @NonNull
    private Optional<AuditRecord> getPrePromotionRecord(@NonNull String prePromotionId,
                                                        @NonNull List<AuditRecord> audits) {
        // Records are matched on subjectReference, and when several share the id, the first one in
        // list order wins.
        return audits.stream()
                .filter(record -> record.getSubjectType() == AuditSubjectType.PRE_PROMOTION)
                .filter(record -> record.getSubjectReference().equals(prePromotionId))
                .findFirst();
    }

    /**
     * Enriches PROMOTION subject context with PRE_PROMOTION conditions evaluation based on the pre-promotion reference.
     */
    @NonNull
    public List<AuditRecord> enrichPromotionContextWithPrePromotion(@NonNull List<AuditRecord> allAudits) {
        // Returns a new list in the same order; non-promotion records and promotions without a
        // resolvable pre_promotion_id are returned as the same instances.
        return allAudits.stream().map(audit -> {
            if (audit.getSubjectType() == AuditSubjectType.PROMOTION) {
                Map<String, Object> promotionContext = new HashMap<>(ofNullable(audit.getContext()).orElse(new HashMap<>()));
                return ofNullable((String) promotionContext.get("pre_promotion_id"))
                        .flatMap(prePromotionId -> getPrePromotionRecord(prePromotionId, allAudits))
                        .map(prePromotionRecord -> {
                            // The merge order is the reverse of
                            // enrichBuilderWithPrePromotionContext: pre-promotion context goes in
                            // first and promotion context on top, so promotion keys win on
                            // clashes.
                            Map<String, Object> enrichedContext =
                                    new HashMap<>(ofNullable(prePromotionRecord.getContext()).orElse(new HashMap<>()));
                            enrichedContext.putAll(promotionContext);
                            // A copied record carries the pre-promotion's summary and message,
                            // replacing the promotion's even when those are null, and the original
                            // record is not mutated.
                            return audit.toBuilder()
                                    .context(enrichedContext)
                                    .eventSummary(prePromotionRecord.getEventSummary())
                                    .eventMessage(prePromotionRecord.getEventMessage())
                                    .build();
                        })
                        .orElse(audit);
            }
            return audit;
        }).toList();
    }

    /**
     * Creates and returns a failed promotion event when pre-promotion conditions fail.
     */
    @NonNull
    private BundleAuditEvent buildPrePromotionFailedEvent(@NonNull AuditRecord prePromotionAuditRecord, @NonNull String releaseStage) {
        // Passing the status as extra context leaves the record's map untouched, while the event
        // context becomes the pre-promotion context plus pre_promotion_status.
        Map<String, Object> additionalContext = new HashMap<>();
        additionalContext.put("pre_promotion_status", prePromotionAuditRecord.getEventStatus().toString());
        return createAuditEvent(prePromotionAuditRecord, releaseStage, additionalContext);
    }

    @NonNull
    private Optional<?> getContextObject(@NonNull String key, @Nullable AuditRecord audit) {
        // A key mapped to null cannot be told apart from a missing key here; both give empty.
        return Optional.ofNullable(audit)
                .map(AuditRecord::getContext)
                .map(context -> context.get(key));
    }
}
