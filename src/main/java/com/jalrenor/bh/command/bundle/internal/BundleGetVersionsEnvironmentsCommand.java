/*
 * Returns, for one named bundle, its promotion environments with the versions in each, by
 * resolving the repository and project on the request context, checking read permission, and
 * handing that context to the kanban service, whose response is returned as is.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsGetContext;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleVersionsEnvironmentsResponse;
import com.jalrenor.bh.service.ui.BundleKanbanService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * used to get the environments and the version in it for the given bundle name and repo
 *
 */
@RequiredArgsConstructor
public class BundleGetVersionsEnvironmentsCommand {
    private final BundleKanbanService bundleKanbanService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;
    
    public @NonNull GetBundleVersionsEnvironmentsResponse get(@NonNull BundleVersionsPromotionsGetContext ctx) throws BundleException {
        // Runs first so the permission check and the kanban lookup both see the resolved
        // repository and project on the same context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        
        return bundleKanbanService.getKanbanView(ctx);
    }
}
