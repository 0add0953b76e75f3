/*
 * Creates a bundle version from one or more builds. Each build's items are collected and merged
 * into one set, the set is checked for path collisions, and it is then handed to the base create
 * command. After a successful create, the bundle-to-build relations are updated on a background
 * task whose outcome does not affect the returned response.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuild;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuilds;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleCollectionService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.validator.BundleSourceValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Creation of Bundle from Builds command implementation.
 */
@RequiredArgsConstructor
public class BundleCreateFromBuildCommand {

    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleCollectionService bundleCollectionService;
    private final BundleConfigService bundleConfigService;

    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<BundleInputBuilds> request) throws BundleException {
        String bundleName = ctx.getReleaseBundleName();
        // This is a set, so an item that is equal by equals/hashCode in two builds is kept only
        // once.
        Set<BundleSourceItem> bundleSourceItems = new HashSet<>();
        List<BundleInputBuild> builds = request.getSource().getBuilds();
        for (BundleInputBuild build : builds) {
            Set<BundleSourceItem> sourceItems = collectBuildSourceItems(build);
            bundleSourceItems.addAll(sourceItems);
        }

        // Validate that the collected source items have no path collisions
        BundleSourceValidator.validateSourceItemsNoCollisions(bundleSourceItems);

        // The already collected set is passed as the supplier, so nothing is collected again. If
        // create throws, the relation update below never runs.
        CreateBundleResponse response = bundleCreateBaseCommand.create(ctx, request, () -> bundleSourceItems);

        // Update the Bundle-Build relation asynchronously, without blocking the response.
        CompletableFuture.runAsync(() -> bundleConfigService.updateBundleBuildRelationsAsync(
                builds.stream().map(BundleInputBuild::toBundleInputBuildModel).toList(), bundleName));

        // The future from runAsync is discarded, so the response returns without waiting for the
        // relation update or seeing its failures.
        return response;
    }

    /**
     * Maps one build to its source items. A repository that is null, empty or whitespace only,
     * such as "  ", counts as blank to StringUtils.isBlank and is replaced by
     * "artifactory-build-info".
     */
    @NonNull
    private Set<BundleSourceItem> collectBuildSourceItems(@NonNull BundleInputBuild build) throws BundleException {
        // Fall back to the default build info repository when none is given
        String buildRepoKey = StringUtils.isBlank(build.getBuildRepository()) ? "artifactory-build-info" : build.getBuildRepository();
        return bundleCollectionService.collectBundleSourceItemsByBuild(build.getBuildName(), build.getBuildNumber(),
                buildRepoKey, build.getBuildStarted(), build.isIncludeDependencies());
    }
}
