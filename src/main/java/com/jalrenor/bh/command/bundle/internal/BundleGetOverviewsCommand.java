/*
 * Counts completed creation, promotion and distribution audit events for bundle versions in the
 * context's date range. Every path returns three overviews in the fixed order CREATED, PROMOTED,
 * DISTRIBUTED. For the default project, the repository set stays empty and the audit query is
 * unfiltered. Any other project is narrowed to its own repositories, and a project with none gets
 * all-zero counts without querying the audit service.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.internal.BundleOverviewGetContext;
import com.jalrenor.bh.dao.record.AuditSubjectTypeRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleOverview;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleOverviewsResponse;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Retrieve how many release bundles were created, promoted, and distributed for a given project, in a given date range.
 */
@AllArgsConstructor
public class BundleGetOverviewsCommand {
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleAuditService bundleAuditService;

    @NonNull
    public GetBundleOverviewsResponse get(@NonNull BundleOverviewGetContext ctx) throws BundleException {
        Set<String> repositoryKeys = Set.of();

        // In case a specific project was provided for the overview resolve its repositories.
        // For DEFAULT project, leave repositoryKeys empty to query all repositories (no project filter).
        if (!BundleProjectUtils.isDefaultProject(ctx.getProjectKey())) {
            repositoryKeys = bundleRepositoryService.getProjectRepositoryKeys(ctx.getProjectKey());
            // Without this return, the empty set would reach the audit query, where empty means
            // every repository. A project with no repositories would then report counts from all
            // projects.
            if (repositoryKeys.isEmpty()) {
                return buildEmptyResponse();
            }
        }

        // Only COMPLETED events are counted. The from and to bounds are passed through from the
        // context unchanged.
        Set<AuditSubjectTypeRecord> records = bundleAuditService.getAuditBundlesVersionsRecordsCountBySubjectType(
            List.of(AuditSubjectType.CREATION, AuditSubjectType.PROMOTION, AuditSubjectType.DISTRIBUTION),
            EventStatus.COMPLETED, repositoryKeys, ctx.getFrom(), ctx.getTo()
        );

        // Collectors.toMap throws if two records share a subject type. A type with no record has
        // no key, so get returns null for it.
        Map<AuditSubjectType, Integer> recordsMap = records.stream()
            .collect(Collectors.toMap(AuditSubjectTypeRecord::getSubjectType, AuditSubjectTypeRecord::getAmount));

        // A missing subject type is reported as 0. For example, if records hold only CREATION=4,
        // the result is CREATED 4, PROMOTED 0, DISTRIBUTED 0.
        return GetBundleOverviewsResponse.builder()
            .overviews(List.of(
                BundleOverview.builder()
                    .label("CREATED")
                    .count(recordsMap.get(AuditSubjectType.CREATION) != null ? recordsMap.get(AuditSubjectType.CREATION) : 0)
                    .build(),
                BundleOverview.builder()
                    .label("PROMOTED")
                    .count(recordsMap.get(AuditSubjectType.PROMOTION) != null ? recordsMap.get(AuditSubjectType.PROMOTION) : 0)
                    .build(),
                BundleOverview.builder()
                    .label("DISTRIBUTED")
                    .count(recordsMap.get(AuditSubjectType.DISTRIBUTION) != null ? recordsMap.get(AuditSubjectType.DISTRIBUTION) : 0)
                    .build()
            ))
            .build();
    }

    @NonNull
    private GetBundleOverviewsResponse buildEmptyResponse() {
        // Uses the same labels and order as the main path, so callers see the same shape whether
        // or not the audit query ran.
        return GetBundleOverviewsResponse.builder()
            .overviews(List.of(
                BundleOverview.builder().label("CREATED").count(0).build(),
                BundleOverview.builder().label("PROMOTED").count(0).build(),
                BundleOverview.builder().label("DISTRIBUTED").count(0).build()
            ))
            .build();
    }
}
