/*
 * Reports the status of one promotion from the audit trail. After resolving the repository and
 * project and checking read permission, it finds the bundle id. It then fetches the latest audit
 * record of subject PROMOTION or TARGETS_PROMOTION whose context matches the promotion's creation
 * time, and returns that record's event status name with its messages.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.resource.model.response.message.EventMessage;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor_ = @ConstructorProperties(
        {"recordService", "auditService", "permissionValidator"}))
public class BundleGetPromotionStatusCommand {

    private final BundleRecordService recordService;
    private final BundleAuditService auditService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetStatusResponse get(@NonNull PromotionBaseContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // Pick the latest audit belonging to this promotion, identified by its creation timestamp.

        long id = recordService.getBundleId(ctx);
        // The filter key names the audit context field that holds the promotion's creation time in
        // milliseconds.
        Map<String, Object> contextFilters = Map.of("promotion_created_millis", ctx.getCreatedMillis());
        AuditRecord promotionAudits = auditService.getAuditRecordLatest(id, contextFilters, AuditSubjectType.PROMOTION, AuditSubjectType.TARGETS_PROMOTION);
        List<EventMessage> eventMessage = BundleMessageUtils.mapAuditMessages(promotionAudits);

        return GetStatusResponse.builder()
                .status(promotionAudits.getEventStatus().name())
                .messages(eventMessage)
                .build();
    }
}
