/*
 * Builds one page of bundle groups, where each group is a bundle record paired with its count of
 * versions. For a project other than the default, the project's repository keys are looked up
 * first, and an empty key set ends the call with an empty page. Otherwise the grouped records are
 * fetched, counted for the total, cut to the requested page, and mapped to BundleGroup items that
 * carry the project key and name of each record's repository. The elapsed time goes to the metrics
 * registry only on this full path, not on the early empty return.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleGroupsGetContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleGroupsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGroup;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.access.client.project.ProjectEntity;

/**
 * Bundle getting groups of bundle versions.
 */
@AllArgsConstructor
public class BundleGetGroupsCommand {
    private final BundleRecordService bundleRecordService;
    private final BundleAccessService bundleAccessService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleMetricsRegistry metricsRegistry;

    @NonNull
    public GetBundleGroupsResponse get(@NonNull BundleGroupsGetContext ctx) throws BundleException {
        // Start time in nanoseconds; it is passed to the metrics registry once the response is
        // built.
        long started = System.nanoTime();
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Stays empty for the default project, and that empty set is what the record service
        // receives in that case.
        Set<String> repositoryKeys = Set.of();

        if (!BundleProjectUtils.isDefaultProject(ctx.getProjectKey())) {
            repositoryKeys = bundleRepositoryService.getProjectRepositoryKeys(ctx.getProjectKey());
            // A non-default project with no repositories returns total 0 without querying bundle
            // records at all.
            if (repositoryKeys.isEmpty()) {
                return buildEmptyResponse(ctx);
            }
        }
        Map<BundleRecord, Integer> groupedBundles = bundleRecordService.getBundleRecordsGrouped(ctx, repositoryKeys);
        // Taken before pagination, so it counts every group: 25 groups with offset 20 and limit 10
        // give total 25 and a page of 5.
        int total = groupedBundles.size();
        groupedBundles = getPaginatedBundleRecords(groupedBundles, ctx.getOffset(), ctx.getLimit());

        GetBundleGroupsResponse getBundleGroupsResponse = GetBundleGroupsResponse.builder()
                .releaseBundles(mapBundleSummaries(groupedBundles))
                .total(total)
                .offset(ctx.getOffset())
                .limit(ctx.getLimit())
                .build();
        metricsRegistry.reportBundleGroupsRetrieved(started);
        return getBundleGroupsResponse;
    }

    @NonNull
    private Map<BundleRecord, Integer> getPaginatedBundleRecords(@NonNull Map<BundleRecord, Integer> bundleRecords, int offset, int limit) {
        // Skips and limits in the map's iteration order and collects into a LinkedHashMap so the
        // page keeps that order. The merge function never fires because map keys are already
        // unique. A negative offset or limit makes skip or limit throw IllegalArgumentException.
        return bundleRecords.entrySet().stream()
                .skip(offset)
                .limit(limit)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1, LinkedHashMap::new));
    }

    @NonNull
    private List<BundleGroup> mapBundleSummaries(@NonNull Map<BundleRecord, Integer> groupedBundles) {
        // Fetched once per request and shared by every entry's mapping, not looked up per record.
        Map<String, ProjectEntity> reposToProjects = bundleAccessService.getBundleReposToProjects();
        return groupedBundles.entrySet().stream()
                .map(entry -> mapBundleSummary(entry.getKey(), entry.getValue(), reposToProjects))
                .toList();
    }

    @NonNull
    private BundleGroup mapBundleSummary(@NonNull BundleRecord record, @NonNull Integer versionsCount, @NonNull Map<String, ProjectEntity> reposToProjects) {
        // A repository with no entry in the map falls back to project key "default" and name
        // "Default".
        Optional<ProjectEntity> project = Optional.ofNullable(reposToProjects.get(record.getBundleRepo()));
        String projectKey = project.map(ProjectEntity::getProjectKey).orElse("default");
        String projectName = project.map(ProjectEntity::getName).orElse("Default");

        // The record's own version is reported as the latest version, and the map value becomes
        // the versions count.
        return BundleGroup.builder()
                .created(BundleDateTimeUtils.formatIsoDateTime(record.getCreatedAt()))
                .releaseBundleName(record.getBundleName())
                .releaseBundleVersionLatest(record.getBundleVersion())
                .releaseBundleVersionsCount(versionsCount)
                .repositoryKey(record.getBundleRepo())
                .serviceId(record.getServiceId())
                .projectName(projectName)
                .projectKey(projectKey)
                .draft(record.isDraft())
                .build();
    }

    @NonNull
    private GetBundleGroupsResponse buildEmptyResponse(@NonNull BundleGroupsGetContext ctx) {
        // Echoes the requested offset and limit so an empty page still has the same paging fields
        // as a full one.
        return GetBundleGroupsResponse.builder()
                .releaseBundles(Collections.emptyList())
                .offset(ctx.getOffset())
                .limit(ctx.getLimit())
                .total(0)
                .build();
    }
}
