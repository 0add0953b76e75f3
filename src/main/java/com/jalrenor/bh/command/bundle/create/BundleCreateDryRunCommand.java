/*
 * Computes what a bundle creation would contain without copying anything or writing records.
 * Source items are collected the same way the real transaction does. They are turned into one
 * artifact model each and summed by size into a summary. The result is returned with the bundle's
 * coordinates, and a dry-run metric is reported.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceDataCollector;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleDryRunResponse;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleDryRunResponse.DryRunArtifactModel;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleDryRunResponse.DryRunSummary;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Handles dry run execution for bundle creation.
 * It processes the bundle descriptor and returns details about artifacts without actually copying them.
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"bundleSourceDataCollector", "bundleMetricsRegistry"})})
public class BundleCreateDryRunCommand {

    private final BundleSourceDataCollector bundleSourceDataCollector;
    private final BundleMetricsRegistry bundleMetricsRegistry;

    @NonNull
    public CreateBundleDryRunResponse executeDryRun(@NonNull BundleVersionCreateContext ctx,
                                                    @NonNull InternalCreateBundleRequest request)
            throws BundleException {
        log.info("Executing dry run for bundle {}", ctx.getNameAndVersion());

        // Any exception from the collector propagates. In that case nothing is logged as completed
        // and no metric is reported.
        BundleSourceData sourceData =
                bundleSourceDataCollector.collectBundleSourceData(ctx, request);
        Set<BundleSourceItem> sourceItems = sourceData.getSourceItems();

        List<DryRunArtifactModel> artifacts = convertToDescriptorModels(sourceItems);
        // Total size is the plain sum of each item's size. For example, items of 100, 250 and 0
        // bytes give 350.
        long totalSize = sourceItems.stream()
                .mapToLong(BundleSourceItem::getSize)
                .sum();

        // The artifact count equals the number of items, because each set element maps to exactly
        // one model.
        DryRunSummary summary =
                DryRunSummary.builder().artifactCount(artifacts.size()).totalSize(totalSize).build();

        log.info(
                "Dry run completed for bundle {}: {} artifacts, {} bytes total",
                ctx.getNameAndVersion(),
                artifacts.size(),
                totalSize);

        // The metric is reported only after the response data has been built.
        bundleMetricsRegistry.reportBundleDryRun();

        return CreateBundleDryRunResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .tag(ctx.getTag())
                .artifacts(artifacts)
                .summary(summary)
                .build();
    }

    @NonNull
    private List<DryRunArtifactModel> convertToDescriptorModels(@NonNull Set<BundleSourceItem> sourceItems) {
        // The list follows the set's iteration order. Stream.toList gives an unmodifiable list.
        return sourceItems.stream()
                .map(DryRunArtifactModel::new)
                .toList();
    }
}
