/*
 * Copies this bundle version's name, version, repository, project key and creation time into a
 * PromotionBaseContext. It also inherits ISO formatting of that time from FormatCreatedDateTime.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;

import lombok.NonNull;

public interface ToPromotionBaseContext extends BundleVersionContext, ProjectContext, FormatCreatedDateTime  {
    @NonNull
    default PromotionBaseContext toPromotionBaseContext() {
        // The createdMillis set here is the same value that formatCreatedDateTime formats.
        return PromotionBaseContext.builder()
                .releaseBundleName(getReleaseBundleName())
                .releaseBundleVersion(getReleaseBundleVersion())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .createdMillis(getCreatedMillis())
                .build();
    }
}
