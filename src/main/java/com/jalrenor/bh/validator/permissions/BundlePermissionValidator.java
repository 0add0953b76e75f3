/*
 * Contract for bundle permission checks, with one method pair per action. The is methods return a
 * boolean for a repository, a bundle name and an optional project key. The validate methods take a
 * request context and throw a BundleException when the caller is not allowed.
 * BundlePermissionValidatorFactory chooses which implementation serves each request.
 */
package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.annotation.Nullable;

import lombok.NonNull;

public interface BundlePermissionValidator {

    /**
     * Returns false instead of throwing, so callers can filter or branch on the result.
     */
    boolean isBundleReadPermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    boolean isBundleDistributePermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    boolean isBundlePromotePermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    boolean isBundleCreatePermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    boolean isBundleDeletePermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    boolean isBundleAnnotatePermitted(@NonNull String bundleRepo, @NonNull String bundleName, @Nullable String projectKey);

    void validateBundleReadPermitted(@NonNull BundleNameContext ctx, @NonNull String projectKey)
            throws BundleException;

    /**
     * The project key comes from the context itself, unlike the overload above.
     */
    void validateBundleReadPermitted(@NonNull BundleNameBaseContext ctx)
            throws BundleException;

    void validateBundleWritePermitted(@NonNull BundleNameBaseContext ctx)
            throws BundleException;

    void validateBundleDistributePermitted(@NonNull BundleNameContext ctx)
            throws BundleException;

    void validateBundlePromotePermitted(@NonNull BundleVersionBaseContext ctx)
            throws BundleException;

    void validateBundleDeletePermitted(@NonNull BundleVersionBaseContext ctx)
            throws BundleException;

    void validateBundleAnnotatePermitted(@NonNull BundleVersionBaseContext ctx)
            throws BundleException;

    /**
     * Checks the caller's token for service-level access, not for any one bundle.
     */
    void validateAppTrustToken() throws BundleException;

    /**
     * Only builds the error, so the caller decides when to throw it.
     */
    @NonNull
    BundleForbiddenException buildBundleForbiddenReadException(@NonNull BundleVersionBaseContext ctx);
}
