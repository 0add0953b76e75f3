/*
 * Turns an audit record into the short, readable summary shown for a bundle event. formatSummary
 * picks a sentence first by subject type and then by event status. Promotion and rollback
 * sentences are filled with stages read from the record through BundleAuditUtils. Any subject and
 * status combination without wording is logged at debug level and yields an empty string. The
 * private format helpers choose "release" or "promotion" by comparing a stage with the release
 * stage, and the two public message builders produce comparable wording from plain strings. The
 * class keeps no state.
 */
package com.jalrenor.bh.resource.model.response.audit.formatter;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleAuditUtils;

import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
@Slf4j
public class BundleAuditSummaryFormatter {

    public static String formatSummary(
            final @NonNull AuditRecord audit,
            final @NonNull String releaseStage
    ) {
        // All three stages are read up front for every record, though only the promotion,
        // promotion-delete and rollback branches use them. If one is null when a branch passes it
        // to format, Lombok's @NonNull check throws NullPointerException.
        final var stage = BundleAuditUtils.getPromotionStage(audit);
        final var fromStage = BundleAuditUtils.getRollbackSource(audit);
        final var toStage = BundleAuditUtils.getRollbackTarget(audit);

        final var subjectType = audit.getSubjectType();
        final var eventStatus = audit.getEventStatus();

        // The outer switch has no default, so every AuditSubjectType constant needs an arm. A null
        // subject type throws NullPointerException, and so does a null event status in any nested
        // switch.
        return switch (subjectType) {
            case CREATION -> switch (eventStatus) {
                case STARTED -> "Creation in progress";
                // DRAFT counts as created here, while under UPDATE it reads "Updated" and
                // COMPLETED reads "Finalized".
                case COMPLETED, DRAFT -> "Created";
                case FAILED -> "Creation failed";
                case DELETING -> "Deletion in progress";
                case DELETION_FAILED -> "Deletion failed";
                case UPDATING -> "Update in progress";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case UPDATE -> switch (eventStatus) {
                case STARTED, UPDATING -> "Update in progress";
                case COMPLETED -> "Finalized";
                case DRAFT -> "Updated";
                case FAILED -> "Update failed";
                case DELETING -> "Deletion in progress";
                case DELETION_FAILED -> "Deletion failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case FINALIZATION -> switch (eventStatus) {
                case COMPLETED -> "Finalized";
                case FAILED -> "Finalize failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case PROMOTION, TARGETS_PROMOTION -> switch (eventStatus) {
                // format puts the operation name, not the release stage itself, into the first
                // placeholder. With release stage "PROD" and stage "QA" this gives "Promotion to
                // QA in progress"; with stage "PROD" it gives "Release to PROD in progress".
                case STARTED -> format("%s to %s in progress", releaseStage, stage);
                // Compared directly instead of through format. Stage "PROD" with release stage
                // "PROD" reads "Released to PROD", and any other stage reads "Promoted to
                // <stage>".
                case COMPLETED, MOVED, DELETED -> releaseStage.equals(stage)
                        ? "Released to " + stage
                        : "Promoted to " + stage;
                case FAILED -> format("%s to %s failed", releaseStage, stage);
                case DELETING -> format("%s deletion from %s in progress", releaseStage, stage);
                case DELETION_FAILED -> format("%s deletion from %s failed", releaseStage, stage);
                case SCANNING -> format("%s to %s pending Xray scan", releaseStage, stage);
                // The rollback wording picks release or promotion from the source stage. For
                // example, rolling back from "QA" to "DEV" with release stage "PROD" gives
                // "Promotion rollback from QA to DEV in progress".
                case ROLLING_BACK -> format("%s rollback from %s to %s in progress", releaseStage, fromStage, toStage);
                case ROLLBACK_FAILED -> format("%s rollback from %s to %s failed", releaseStage, fromStage, toStage);
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case PROMOTION_DELETE -> switch (eventStatus) {
                // The placeholder is not at the start, so the operation name stays lowercase, as
                // in "Deletion of promotion from QA in progress".
                case STARTED -> format("Deletion of %s from %s in progress", releaseStage, stage);
                case COMPLETED, DELETED -> format("Deleted %s from %s", releaseStage, stage);
                case FAILED -> format("Deletion of %s from %s failed", releaseStage, stage);
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case PROMOTION_ROLLBACK -> switch (eventStatus) {
                case STARTED -> format("Rollback of %s from %s to %s in progress", releaseStage, fromStage, toStage);
                case COMPLETED -> format("Rollback of %s from %s to %s", releaseStage, fromStage, toStage);
                case FAILED -> format("Rollback of %s from %s to %s failed", releaseStage, fromStage, toStage);
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case DISTRIBUTION -> switch (eventStatus) {
                case SCANNING -> "Distribution pending Xray scan";
                case STARTED -> "Distribution in progress";
                case COMPLETED -> "Distributed";
                case FAILED -> "Distribution failed";
                case DELETED -> "Distribution deleted";
                case CANCELED -> "Distribution canceled";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case EXPORT -> switch (eventStatus) {
                case STARTED -> "Export in progress";
                case COMPLETED -> "Exported";
                case DELETED -> "Export file deleted";
                case FAILED -> "Export failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case EXPORT_DELETE -> switch (eventStatus) {
                case STARTED -> "Export file deletion in progress";
                case COMPLETED, DELETED -> "Export file deleted";
                case FAILED -> "Export file deletion failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case REMOTE_DELETE -> switch (eventStatus) {
                case STARTED -> "Deletion from remote in progress";
                case COMPLETED, DELETED -> "Deleted from remote";
                case FAILED -> "Deletion from remote failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case DELETE_AT_TARGET -> switch (eventStatus) {
                case COMPLETED -> "Deleted at target";
                case FAILED -> "Deletion at target failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case COPY -> switch (eventStatus) {
                case STARTED -> "Copy in progress";
                case COMPLETED -> "Copy completed";
                case FAILED -> "Copy failed";
                default -> getEmptySummary(subjectType, eventStatus);
            };
            // External evidence always has an empty summary and, unlike the default arms, logs
            // nothing. Received records read "Received" whatever their status.
            case EXTERNAL_EVIDENCE -> "";
            case RECEIVED -> "Received";
            case PRE_PROMOTION -> switch (eventStatus) {
                // For these statuses the record's own event summary is shown, and a null summary
                // becomes an empty string.
                case WARNING, FAILED -> Optional.ofNullable(audit.getEventSummary()).orElse("");
                default -> getEmptySummary(subjectType, eventStatus);
            };
            case INTEGRATION -> switch (eventStatus) {
                // Integration events also reuse the record's stored summary text instead of
                // building one, again turning null into "".
                case STARTED, COMPLETED, FAILED -> Optional.ofNullable(audit.getEventSummary()).orElse("");
                default -> getEmptySummary(subjectType, eventStatus);
            };
        };
    }

    /**
     * The message of a promotion event: the release wording when the environment is the release stage, the promotion
     * wording otherwise, followed by the environment (if any) and the status, e.g. "Promotion to QA in progress".
     */
    public static String getPromotionMessage(
        final @NonNull String promotionOperation,
        final @NonNull String releaseOperation,
        final @NonNull String environment,
        final @NonNull String status,
        final @NonNull String releaseStage
    ) {
        // The operation is chosen by exact, case-sensitive equality between environment and
        // release stage.
        var operation = releaseStage.equals(environment) ? releaseOperation : promotionOperation;
        // For example, environment "", release stage "PROD" and status "failed" give "Promotion
        // failed", since the empty environment drops the "to" part.
        return StringUtils.isEmpty(environment)
                ? "%s %s".formatted(operation, status)
                : "%s to %s %s".formatted(operation, environment, status);
    }

    /**
     * The message of a rollback event, as the audit summary words it, e.g. "Promotion rollback from QA to DEV failed".
     */
    public static String getRollbackMessage(
        final @NonNull String fromStage,
        final @NonNull String toStage,
        final @NonNull String status,
        final @NonNull String releaseStage
    ) {
        // status is joined onto the pattern instead of being passed as an argument. The leading
        // word comes from comparing fromStage with releaseStage, so fromStage "PROD" and release
        // stage "PROD" give "Release rollback from PROD to ...".
        return format("%s rollback from %s to %s " + status, releaseStage, fromStage, toStage);
    }

    /**
     * Two-placeholder variant that fills the operation name and then the stage, so each pattern
     * passed here must place the operation placeholder before the stage placeholder.
     */
    private static String format(
        final @NonNull String message,
        final @NonNull String releaseStage,
        final @NonNull String stage
    ) {
        var operationName = buildOperationName(message, releaseStage, stage);
        return message.formatted(operationName, stage);
    }
    /**
     * Three-placeholder variant for rollbacks, where the operation name is derived from the source
     * stage and never from the target.
     */
    private static String format(
        final @NonNull String message,
        final @NonNull String releaseStage,
        final @NonNull String sourceStage,
        final @NonNull String targetStage
    ) {
        var operationName = buildOperationName(message, releaseStage, sourceStage);
        return message.formatted(operationName, sourceStage, targetStage);
    }

    // Capitalized when the operation name starts the message
    private static String buildOperationName(
        final @NonNull String message,
        final @NonNull String releaseStage,
        final @NonNull String stage
    ){
        // Exact string equality decides, so "prod" and "PROD" count as different stages.
        var operationName = releaseStage.equals(stage)
                ? "release"
                : "promotion";
        // The test looks only at the raw pattern's leading "%s", before any substitution.
        return message.startsWith("%s")
                ? StringUtils.capitalize(operationName)
                : operationName;
    }

    /**
     * Shared fallback for every subject and status pair without wording. The debug log records
     * which pair fell through, and callers receive "" rather than null.
     */
    private static String getEmptySummary(final @NonNull AuditSubjectType subjectType, final @NonNull EventStatus eventStatus) {
        log.debug("Empty audit summary for subjectType: {}, eventStatus: {}", subjectType, eventStatus);
        return "";
    }
}
