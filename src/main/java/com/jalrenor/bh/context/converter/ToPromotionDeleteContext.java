/*
 * Builds a PromotionDeleteContext for this bundle version, taking the creation time as an argument
 * and the async flag from the implementer.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;

import lombok.NonNull;

public interface ToPromotionDeleteContext extends BundleVersionContext, ProjectContext {
    boolean isAsync();

    @NonNull
    default PromotionDeleteContext toPromotionDeleteContext(long createdMillis) {
        return PromotionDeleteContext.builder()
            .releaseBundleVersion(getReleaseBundleVersion())
            .releaseBundleName(getReleaseBundleName())
            .repositoryKey(getRepositoryKey())
            .projectKey(getProjectKey())
            .createdMillis(createdMillis)
            .async(isAsync())
            .build();
    }
}
