package com.jalrenor.bh.listener;

import com.jalrenor.bh.acl.consumer.model.evidence.BundleEvidenceDetails;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.util.BundleAuthUtils;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
@Slf4j
public class BundleEvidenceEventListener {
    BundleAuditService bundleAuditService;

    /**
     * Audits events for uploaded release bundle evidence.
     *
     * @param sha2                 the evidence sha256 digest
     * @param bundleEvidenceDetails the uploaded evidence details
     */
    public void auditEvidence(@NonNull String sha2, @NonNull BundleEvidenceDetails bundleEvidenceDetails) throws BundleException {
        // Unsupported evidence types throw a bad-request exception here, so no audit record is
        // written for them.
        var subject = getAuditSubject(bundleEvidenceDetails);
        // The record is stamped with the current time in epoch milliseconds and the current user,
        // and carries the evidence sha256 digest.
        bundleAuditService.appendAuditRecord(bundleEvidenceDetails.getBundleId(), EventStatus.EVIDENCE, subject,
                getSubjectReference(bundleEvidenceDetails), Instant.now().toEpochMilli(), BundleAuthUtils.getCurrentUsername(), null, sha2, null);
    }

    /**
     * Promotion evidence references the promotion id and release bundle evidence references the
     * bundle id. Both are rendered as decimal strings.
     */
    private @NonNull String getSubjectReference(@NonNull BundleEvidenceDetails bundleEvidenceDetails) {
        return getAuditSubject(bundleEvidenceDetails) == AuditSubjectType.PROMOTION ?
                Long.toString(bundleEvidenceDetails.getPromotionId()) :
                Long.toString(bundleEvidenceDetails.getBundleId());
    }

    /**
     * Maps bundle evidence type to bundle audit subject type.
     *
     * @param bundleEvidenceDetails the uploaded evidence details
     * @return the audit subject type
     */
    private @NonNull AuditSubjectType getAuditSubject(@NonNull BundleEvidenceDetails bundleEvidenceDetails) {
        var type = bundleEvidenceDetails.getEvidenceType();
        return switch (type) {
            case PROMOTION ->
                    AuditSubjectType.PROMOTION;
            case RELEASE_BUNDLE ->
                    AuditSubjectType.CREATION;
            default ->
                // Any other evidence type has no audit subject.
                    throw BundleExceptionFactory.buildBadRequestException("Audit subject type %s is not supported", type);
        };
    }
}
