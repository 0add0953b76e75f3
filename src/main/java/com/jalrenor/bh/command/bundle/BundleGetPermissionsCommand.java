/*
 * Resolves the context, requires read permission, and then builds the caller's permissions for the
 * bundle. permissionValidator.get() is called separately for the check and for building the
 * result.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.resource.model.response.bundle.element.BundlePermissions;
import com.jalrenor.bh.util.BundlePermissionsUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle getting release version permissions.
 */
@AllArgsConstructor
public class BundleGetPermissionsCommand {
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundlePermissions get(@NonNull BundleVersionsGetContext ctx) {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Throws before anything is built when read is not permitted, so the permission set is
        // only returned to readers.
        permissionValidator.get().validateBundleReadPermitted(ctx);
        return BundlePermissionsUtils.buildBundlePermissions(ctx, permissionValidator.get());
    }
}
