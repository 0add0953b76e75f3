/*
 * Serves a request for the newest version of a bundle. It resolves the repository and project on
 * the context, checks read permission, and asks the record service which version is latest. It
 * then hands off to the single-version get command with a context narrowed to that version, so the
 * response has the same shape as a direct version lookup.
 */
package com.jalrenor.bh.command.bundle;

import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModelWithSha256;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * <p><pre>
 *     Lifecycle command for handling Bundle Get Version Latest Requests
 * </pre></p>
 */
@AllArgsConstructor
@SuppressWarnings("java:S6813 - Constructor injection is not used")
public class BundleGetVersionLatestCommand {

    private final BundleGetVersionCommand getVersionCommand;
    private final BundleRecordService bundleRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundleDescriptorModelWithSha256 get(@NonNull BundleVersionsGetContext ctx)
            throws BundleException {
        // Runs first so the permission check sees the resolved repository and project.
        resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        final String version = bundleRecordService.getBundleVersionLatest(ctx);
        return getVersionCommand.get(ctx.toBundleVersionGetContext(version));
    }
}
