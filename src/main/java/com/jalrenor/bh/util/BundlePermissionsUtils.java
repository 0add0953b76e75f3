/*
 * Collects a bundle's permission flags and builds the forbidden exception for a token with too
 * little access. Three overloads only take the repository key, bundle name and project key from a
 * record, an extended record or a request context, then pass them to the fourth. The fourth asks
 * the validator five separate questions (distribute, promote, create, delete, annotate) and puts
 * the answers into a BundlePermissions through its builder. No state is kept.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.resource.model.response.bundle.element.BundlePermissions;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class BundlePermissionsUtils {

  @NonNull
  public static BundlePermissions buildBundlePermissions(@NonNull BundleRecord record, @NonNull String projectKey,
      @NonNull BundlePermissionValidator permissionsValidator) {
    return buildBundlePermissions(record.getBundleRepo(), record.getBundleName(), projectKey, permissionsValidator);
  }

  @NonNull
  public static BundlePermissions buildBundlePermissions(@NonNull BundleRecordExtended record, @NonNull String projectKey,
      @NonNull BundlePermissionValidator permissionsValidator) {
    // The extended record wraps a plain record, and repository and name are read from that inner
    // record.
    return buildBundlePermissions(record.getBundleRecord().getBundleRepo(), record.getBundleRecord().getBundleName(),
        projectKey, permissionsValidator);
  }

  @NonNull
  public static BundlePermissions buildBundlePermissions(@NonNull BundleNameBaseContext ctx,
      @NonNull BundlePermissionValidator permissionsValidator) {
    // Here the project key comes from the context itself instead of from a separate argument.
    return buildBundlePermissions(ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getProjectKey(), permissionsValidator);
  }

  @NonNull
  public static BundlePermissions buildBundlePermissions(@NonNull String bundleRepo, @NonNull String bundleName,
      @NonNull String projectKey, @NonNull BundlePermissionValidator permissionsValidator) {

    // Each flag is its own validator call, so every result costs five checks; a denied action only
    // sets a flag to false, and nothing is thrown here.
    final boolean canDistribute = permissionsValidator.isBundleDistributePermitted(bundleRepo, bundleName, projectKey);
    final boolean canPromote = permissionsValidator.isBundlePromotePermitted(bundleRepo, bundleName, projectKey);
    final boolean canCreate = permissionsValidator.isBundleCreatePermitted(bundleRepo, bundleName, projectKey);
    final boolean canDelete = permissionsValidator.isBundleDeletePermitted(bundleRepo, bundleName, projectKey);
    final boolean canAnnotate = permissionsValidator.isBundleAnnotatePermitted(bundleRepo, bundleName, projectKey);
    return BundlePermissions.builder()
        .distribute(canDistribute)
        .promote(canPromote)
        .create(canCreate)
        .delete(canDelete)
        .annotate(canAnnotate)
        .build();
  }


  @NonNull
  public static BundleForbiddenException buildInsufficientTokenException() {
    // The exception is returned, not thrown, so the caller must throw it.
    return BundleExceptionFactory.buildForbiddenException("Insufficient permissions: The token does not have the necessary access " +
        "level for this operation.");
  }
}
