/*
 * Reads the properties of one bundle version. The request context is first resolved to its
 * repository and project, then checked for read permission and for the existence of the version's
 * path. The properties are fetched only after both checks return.
 */
package com.jalrenor.bh.command.property;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.property.BundlePropertyActions;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundlePropertiesService", "bundleRepositoryService", "bundlePermissionValidator", "bundlePathValidator"}))
public class BundleGetPropertiesCommand {

  private final BundlePropertiesService bundlePropertiesService;
  private final BundleRepositoryService bundleRepositoryService;
  private final BundlePermissionValidator bundlePermissionValidator;
  private final BundlePathValidator bundlePathValidator;

  // Every step reads the same ctx, so their order matters: resolution, then permission, then path,
  // then the read.
  @NonNull
  public BundlePropertyActions get(@NonNull BundleVersionBaseContext ctx) throws BundleException {
    // Its return value is not used, so the permission and path checks below work from what this
    // call resolves on the same context.
    BundleProjectUtils.resolveBundleRepoAndProject(ctx);
    bundlePermissionValidator.validateBundleReadPermitted(ctx);
    // The version path is built from the already resolved context and must exist before the
    // properties are read.
    bundlePathValidator.validatePathExistence(BundlePathUtils.buildBundleVersionPath(ctx));
    return bundlePropertiesService.getBundleProperties(ctx);
  }


}
