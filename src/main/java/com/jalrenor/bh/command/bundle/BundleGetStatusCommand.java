/*
 * Reports a bundle version's status from an audit record. It resolves the context, requires read
 * permission, and looks up the numeric bundle id. It then fetches the latest audit record for the
 * creation, update and finalization subject types and returns that record's event status name and
 * mapped messages.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle creation status.
 */
@AllArgsConstructor
public class BundleGetStatusCommand {

    private final BundleRecordService recordService;
    private final BundleAuditService auditService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetStatusResponse get(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // The numeric id, not the name or version, is the key for the audit lookup.
        long bundleId = recordService.getBundleId(ctx);
        // An empty Map.of() is passed as the filter argument. All three subject types are
        // requested in one call, so the returned record may be an update or finalization audit,
        // not only a creation audit.
        AuditRecord creationAudits = auditService.getAuditRecordLatest(bundleId, Map.of(), AuditSubjectType.CREATION, AuditSubjectType.UPDATE, AuditSubjectType.FINALIZATION);
        return GetStatusResponse.builder()
                .status(creationAudits.getEventStatus().name())
                .messages(BundleMessageUtils.mapAuditMessages(creationAudits))
                .build();
    }
}
