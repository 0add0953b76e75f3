/*
 * Finds a promotion's authorization type from its audit records by taking the first COMPLETED
 * record and converting the promotion_authorization_type entry of its context map to the enum. A
 * missing or unreadable value falls back to UNDEFINED.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class PromotionAuthorizationTypeUtil {

    @NonNull
    public PromotionAuthorizationType getCurrentPromotionAuthorizationType(@NonNull List<AuditRecord> promotionAudits) {
        // The first COMPLETED record in list order wins, so the list must be ordered newest first
        // for it to be the latest; an empty list or one with no completed record gives UNDEFINED.
        Optional<AuditRecord> latestCompletedAudit = promotionAudits.stream().filter(audit -> audit.getEventStatus() == EventStatus.COMPLETED).findFirst();
        return latestCompletedAudit
                .map(PromotionAuthorizationTypeUtil::extractAuthorizationTypeFromAudit)
                .orElse(PromotionAuthorizationType.UNDEFINED);
    }

    @NonNull
    private PromotionAuthorizationType extractAuthorizationTypeFromAudit(@NonNull AuditRecord audit) {
        // Any exception from reading the context or converting the value is logged with the audit
        // ID and swallowed, falling through to UNDEFINED.
        try {
            Map<String, Object> context = audit.getContext();
            if (context != null && context.containsKey("promotion_authorization_type")) {
                Object rawAuthorizationType = context.get("promotion_authorization_type");
                return BundleJsonUtils.convertSnakeCase(rawAuthorizationType, PromotionAuthorizationType.class);
            }
        } catch (Exception e) {
            log.warn("Failed to extract authorization type from audit context for audit ID: {}", audit.getAuditId(), e);
        }
        // Default to UNDEFINED if we can't extract or parse the authorization type
        return PromotionAuthorizationType.UNDEFINED;
    }
}
