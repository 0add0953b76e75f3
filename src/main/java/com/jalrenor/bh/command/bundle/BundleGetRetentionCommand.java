/*
 * Returns the retention records for a request after a read-permission check on the context and its
 * project key. No repository or project resolution step runs first, so the project key is used
 * exactly as the context holds it.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetContext;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetRequest;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleRetentionRecordsResponse;
import com.jalrenor.bh.service.BundleRetentionService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle retention report.
 */
@AllArgsConstructor
public class BundleGetRetentionCommand {

    private final BundleRetentionService bundleRetentionService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundleRetentionRecordsResponse get(@NonNull BundleRetentionGetContext ctx, @NonNull BundleRetentionGetRequest req) throws BundleException {
        // Passes the project key explicitly alongside the context. The other commands here call
        // validateBundleReadPermitted with the context alone.
        permissionValidator.get().validateBundleReadPermitted(ctx, ctx.getProjectKey());
        return bundleRetentionService.getBundleRetentionRecords(ctx, req);
    }
}
