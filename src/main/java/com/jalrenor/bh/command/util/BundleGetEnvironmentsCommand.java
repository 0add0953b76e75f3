/*
 * Returns the promotion stage names for the repository and project on the given context, after
 * resolving the bundle repository and project on that same context.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.resource.model.response.util.BundleEnvironmentsResponse;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetEnvironmentsCommand {

    private final BundleEnvironmentService bundleEnvironmentService;

    @NonNull
    public BundleEnvironmentsResponse get(@NonNull ProjectRepositoryBaseContext ctx) throws BundleException {
        // Runs before the stage lookup, which receives this same context object; its return value,
        // if any, is not kept, so keep this call first.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        List<String> environments = bundleEnvironmentService.getPromotionStageNames(ctx);
        return BundleEnvironmentsResponse
                .builder()
                .environments(environments)
                .build();
    }
}
