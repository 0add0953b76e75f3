/*
 * Creates a release bundle version whose sources are builds, by handing the shared create command
 * a supplier that gathers the items. For each requested build it asks the collection service for
 * that build's items and merges them into one set. It then checks that the set is non-empty and
 * free of collisions, starts a background update of the build-to-bundle relation records, and
 * returns the set.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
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
 * Creates a release bundle version.
 * The request body should hold the type of source as `builds`
 */
@RequiredArgsConstructor
public class BundleCreateFromBuildsCommand {
    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleCollectionService bundleCollectionService;
    private final BundleConfigService bundleConfigService;

    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<BundleInputBuildsModel> request) throws BundleException {
        // The lambda is passed to the shared create command as the step that yields the bundle's
        // source items.
        return bundleCreateBaseCommand.create(ctx, request, () -> {
            String bundleName = ctx.getReleaseBundleName();
            // Collect source items
            Set<BundleSourceItem> bundleSourceItems = new HashSet<>();
            List<BundleInputBuildModel> builds = request.getSource().getBuilds();
            for (BundleInputBuildModel build : builds) {
                // Collect Source Items
                Set<BundleSourceItem> sourceItems = collectBuildSourceItems(build);
                // Items are merged into a HashSet, so an item returned for two builds is kept once
                // as far as its equals allows; other overlaps are left to the collision check
                // below.
                bundleSourceItems.addAll(sourceItems);
            }

            // Validate Source Items
            BundleSourceValidator.validateSourceItemsNotEmpty(bundleSourceItems);
            BundleSourceValidator.validateSourceItemsNoCollisions(bundleSourceItems);

            // Update build-bundle relation records (execute asynchronously)
            CompletableFuture.runAsync(() -> bundleConfigService.updateBundleBuildRelationsAsync(builds, bundleName));

            // The relation update started above is never joined, so this set is returned without
            // waiting for it, and a failure in that update stays inside the discarded future
            // instead of reaching the caller.
            return bundleSourceItems;
        });
    }

    @NonNull
    private Set<BundleSourceItem> collectBuildSourceItems(@NonNull BundleInputBuildModel build) throws BundleException {
        // A null, empty or whitespace-only repository falls back to a fixed default build-info
        // repository key; otherwise the given key is used as is.
        String buildRepoKey = StringUtils.isBlank(build.getBuildRepository()) ? "artifactory-build-info" : build.getBuildRepository();
        return bundleCollectionService.collectBundleSourceItemsByBuild(
                build.getBuildName(), build.getBuildNumber(), buildRepoKey, build.getBuildStarted(), build.isIncludeDependencies());
    }
}
