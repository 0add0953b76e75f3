/*
 * Applies a requested set of property actions to one bundle version and returns the properties
 * service's result. Before the change it resolves the signing key name and the repository and
 * project on the context. It then checks read permission, annotate permission and that the version
 * path exists.
 */
package com.jalrenor.bh.command.property;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.property.BundlePropertyActions;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundlePropertiesService", "bundleRepositoryService", "bundleConfigService", "bundlePermissionValidator", "bundlePathValidator"}))
public class BundleUpdatePropertiesCommand {

  private final BundlePropertiesService bundlePropertiesService;
  private final BundleRepositoryService bundleRepositoryService;
  private final BundleConfigService bundleConfigService;
  private final BundlePermissionValidator bundlePermissionValidator;
  private final BundlePathValidator bundlePathValidator;

  // Spring's @Transactional runs the checks and the property creation in one transaction when
  // called through the Spring proxy, so a runtime exception from createProperties rolls the
  // transaction back.
  @Transactional
  @NonNull
  public BundlePropertyActions create(@NonNull BundleVersionCreateContext ctx, @NonNull BundlePropertyActions request)
      throws BundleException {
    // Resolved first, on the same context that createProperties later receives.
    bundleConfigService.resolveSigningKeyName(ctx);
    BundleProjectUtils.resolveBundleRepoAndProject(ctx);
    bundlePermissionValidator.validateBundleReadPermitted(ctx);
    // Both permissions are needed: read to see the version, annotate to change its properties;
    // read is checked first.
    bundlePermissionValidator.validateBundleAnnotatePermitted(ctx);
    bundlePathValidator.validatePathExistence(BundlePathUtils.buildBundleVersionPath(ctx));
    // Returns the result of applying the request, not the request object itself.
    return bundlePropertiesService.createProperties(ctx, request);
  }

}
