/*
 * Replaces the signing key associated with a named bundle under the repository that the context
 * identifies. The `update` method takes the key from the request and first runs the shared bundle
 * repo-and-project resolution on the context. It then hands the key, bundle name and repository
 * key to the config service. The repository service is injected but not called here.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.resource.model.request.util.UpdateCryptoRelationRequest;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bundleConfigService", "bundleRepositoryService"})))
public class BundleUpdateCryptoRelationCommand {

    BundleConfigService bundleConfigService;
    BundleRepositoryService bundleRepositoryService;

    public void update(@NonNull ProjectRepositoryBaseContext ctx,
                       @NonNull UpdateCryptoRelationRequest request,
                       @NonNull String bundleName) throws BundleException {
        String signingKey = request.getSigningKey();
        // This runs before `ctx.getRepositoryKey()` is read, so any resolution it applies to the
        // context affects the key passed on below.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundleConfigService.updateAssociatedSigningKey(signingKey, bundleName, ctx.getRepositoryKey());
    }
}
