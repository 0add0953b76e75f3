/*
 * Lists the versions of a bundle as a page of summaries. It first resolves repository and project,
 * checks read permission and rejects mixed filter styles. It then looks up the project's release
 * stage name and loads extended records, either in the record service's own order or by re-sorting
 * recent records by semantic version. Creation messages and per-bundle permissions are optionally
 * fetched in bulk. Each record then becomes a summary through the static builder, and the total
 * comes from a separate count query.
 */
package com.jalrenor.bh.command.bundle;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.CREATION;
import static com.jalrenor.bh.util.BundleDateTimeUtils.formatIsoDateTime;
import static com.jalrenor.bh.util.BundleDateTimeUtils.formatIsoDateTimeOptional;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;
import static com.jalrenor.bh.util.BundleReleaseStatusUtils.calculateReleaseStatus;
import static com.jalrenor.bh.util.BundleSortUtils.sortBySemver;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOption;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.resource.model.response.bundle.GetBundlesResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundlePermissions;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleVersionSummary;
import com.jalrenor.bh.resource.model.response.message.EventMessage;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleMessageUtils;
import com.jalrenor.bh.util.BundlePermissionsUtils;
import com.jalrenor.bh.util.BundleRequestUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * <p><pre>
 *     Lifecycle command for handling Bundle Get Versions requests
 * </pre></p>
 *
 */
@AllArgsConstructor
@SuppressWarnings("java:S6813 - Constructor injection is not used")
public class BundleGetVersionsCommand {

    private final BundleRecordService recordService;
    private final BundleAuditService auditService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleEnvironmentService bundleEnvironmentService;

    @NonNull
    public GetBundlesResponse get(@NonNull BundleVersionsGetContext ctx)
            throws BundleException {
        resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        // Rejects filter_by mixed with the newer filter parameters before any data is read.
        validateFilters(ctx);
        // The release stage name is used both to load records and, per record, to compute its
        // release status.
        String releaseStage = bundleEnvironmentService.getReleaseStageName(ctx.getProjectKey());
        List<BundleRecordExtended> record = getBundleRecordsExtended(ctx, releaseStage);

        // An empty page skips the extra audit and permission lookups; the maps then stay null and
        // every summary gets empty messages and null permissions.
        boolean includeMessages = BundleRequestUtils.getIncludeMessagesParam(ctx.getInclude()) && !record.isEmpty();
        boolean includePermissions =
                BundleRequestUtils.getIncludePermissionsParam(ctx.getInclude()) && !record.isEmpty();

        Map<Long, AuditRecord> bundleIdToAuditMap = includeMessages ? collectBundleMessages(record) : null;
        Map<Long, BundlePermissions> bundlePermissions =
                includePermissions ? collectBundlePermissions(record, ctx.getProjectKey()) : null;

        // Summaries keep the order of the loaded records, which is already the requested sort.
        List<BundleVersionSummary> bundles = record.stream()
                .map(extendedRecord -> buildBundleVersionSummary(
                        extendedRecord, bundleIdToAuditMap, bundlePermissions, releaseStage))
                .toList();

        // The total is counted with the caller's original context, not the semver context, while
        // offset and limit echo the request.
        return GetBundlesResponse.builder()
                .releaseBundles(bundles)
                .total(recordService.getBundleVersionsCount(ctx, releaseStage))
                .offset(ctx.getOffset())
                .limit(ctx.getLimit())
                .build();
    }

    @NonNull
    private List<BundleRecordExtended> getBundleRecordsExtended(
            @NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage) throws BundleException {

        // Only the semver option sorts in memory; every other order is delegated to the record
        // service.
        if (ctx.getOrderBy() == BundleSortOption.BUNDLE_SEMVER) {
            return getBundleRecordsWithCalculatedFieldsSortedBySemver(ctx, releaseStage);
        } else {
            return recordService.getBundleRecordsExtended(ctx, releaseStage);
        }
    }

    @NonNull
    private List<BundleRecordExtended> getBundleRecordsWithCalculatedFieldsSortedBySemver(
            @NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage) throws BundleException {

        // Semver order is computed after loading, not by the query, so paging by offset is
        // refused: offset 5 with this option yields a bad request.
        if (ctx.getOffset() != 0) {
            throw buildBadRequestException(
                    "The 'offset' parameter is not supported when using the 'order_by' 'release_bundle_semver' option");
        }

        // Fetches at most 1000 records, newest created first, and lets sortBySemver order them by
        // bundle version using the caller's direction and limit; for example, limit 10 ascending
        // passes true and 10 to the sorter over that fetched set.
        BundleVersionsGetContext semverCtx = toSemver(ctx);
        List<BundleRecordExtended> bundleRecords = recordService.getBundleRecordsExtended(semverCtx, releaseStage);
        return sortBySemver(
                bundleRecords, BundleRecordExtended::getBundleVersion, ctx.isOrderAsc(), ctx.getLimit());
    }

    @NonNull
    private Map<Long, AuditRecord> collectBundleMessages(@NonNull List<BundleRecordExtended> records)
            throws BundleException {
        // Ids are collected into a set so each bundle is requested once in the bulk audit lookup.
        Set<Long> bundleIds = records.stream().map(BundleRecordExtended::getBundleId).collect(toSet());
        // Only creation audit entries become messages. If two entries share a bundle id, the later
        // one in the stream replaces the earlier, and bundles with no creation entry are absent
        // from the map.
        return auditService.getAuditRecordsLatest(bundleIds, false).stream()
                .filter(auditRecord -> auditRecord.getSubjectType() == CREATION)
                .collect(toMap(AuditRecord::getReleaseBundleId, Function.identity(), (ar1, ar2) -> ar2));
    }

    @NonNull
    private Map<Long, BundlePermissions> collectBundlePermissions(
            @NonNull List<BundleRecordExtended> records, @NonNull String projectKey) throws BundleException {
        var bundlePermissions = new HashMap<Long, BundlePermissions>();
        // The validator is obtained once and shared across all records.
        BundlePermissionValidator bundlePermissionValidator = permissionValidator.get();
        for (BundleRecordExtended record : records) {
            BundlePermissions permissions =
                    BundlePermissionsUtils.buildBundlePermissions(record, projectKey, bundlePermissionValidator);
            // Keyed by bundle id, so a repeated id keeps the permissions built last.
            bundlePermissions.put(record.getBundleRecord().getBundleId(), permissions);
        }
        return bundlePermissions;
    }

    /**
     * Either map may be null, meaning that data was not requested; a null map or a missing entry
     * gives empty messages and null permissions in the summary.
     */
    @NonNull
    public static BundleVersionSummary buildBundleVersionSummary(
            @NonNull BundleRecordExtended recordExt,
            @Nullable Map<Long, AuditRecord> bundleIdToAuditMap,
            @Nullable Map<Long, BundlePermissions> bundlePermissions,
            @NonNull String releaseStage) {

        BundleRecord record = recordExt.getBundleRecord();
        String currentStage = recordExt.getCurrentEnvironment();
        List<EventMessage> messages = getBundleMessages(record.getBundleId(), bundleIdToAuditMap);
        BundlePermissions permissions = getBundlePermissions(record.getBundleId(), bundlePermissions);
        // The promotion time goes through the optional-value formatter, unlike the creation time
        // below, which uses the plain one.
        String currentPromotionCreated = formatIsoDateTimeOptional(recordExt.getCurrentPromotionCreated());

        PromotionAuthorizationType authType = recordExt.getPromotionAuthorizationType();
        // Release status is derived from the promotion authorization type together with the
        // project's release stage name and the bundle's current stage.
        ReleaseStatus releaseStatus = calculateReleaseStatus(authType, releaseStage, currentStage);

        // The same current stage value fills both currentEnvironment and currentStage in the
        // response.
        return BundleVersionSummary.builder()
                .status(record.getStatus().toString())
                .repositoryKey(record.getBundleRepo())
                .releaseBundleName(record.getBundleName())
                .releaseBundleVersion(record.getBundleVersion())
                .created(formatIsoDateTime(record.getCreatedAt()))
                .createdBy(record.getCreatedBy())
                .draft(record.isDraft())
                .serviceId(record.getServiceId())
                .tag(record.getTag())
                .releaseStatus(releaseStatus.name())
                .currentEnvironment(currentStage)
                .currentStage(currentStage)
                .currentPromotionCreated(currentPromotionCreated)
                .permissions(permissions)
                .messages(messages)
                .build();
    }

    @Nullable
    private static BundlePermissions getBundlePermissions(
            long bundleId, @Nullable Map<Long, BundlePermissions> bundlePermissions) {
        // Returns null both when permissions were not requested and when this bundle id has no
        // entry.
        return Objects.isNull(bundlePermissions) ? null : bundlePermissions.get(bundleId);
    }

    @NonNull
    private static List<EventMessage> getBundleMessages(
            long bundleId, @Nullable Map<Long, AuditRecord> bundleIdToAuditMap) {
        // Returns an empty list, never null, when messages were not requested or the bundle has no
        // creation audit entry; otherwise the audit record is mapped to event messages.
        return Optional.ofNullable(bundleIdToAuditMap)
                .map(auditsMap -> auditsMap.get(bundleId))
                .map(BundleMessageUtils::mapAuditMessages)
                .orElse(List.of());
    }

    /**
     * Builds the context for semver loading. Filters, include, name, repository, project, tag and
     * release status are copied, while order is forced to created descending, offset to 0 and
     * limit to 1000.
     */
    @NonNull
    @VisibleForTesting
    static BundleVersionsGetContext toSemver(@NonNull BundleVersionsGetContext ctx) {
        return BundleVersionsGetContext.builder()
                .filterBy(ctx.getFilterBy())
                .orderBy("created")
                .include(ctx.getInclude())
                .offset(0)
                .limit(1000)
                .orderAsc(false)
                .releaseBundleName(ctx.getReleaseBundleName())
                .repositoryKey(ctx.getRepositoryKey())
                .projectKey(ctx.getProjectKey())
                .tag(ctx.getTag())
                .releaseStatus(ctx.getReleaseStatus())
                .build();
    }

    /**
     * Throws a bad request only when filter_by is non-empty and the context reports any new
     * filter; either alone, or neither, passes.
     */
    public void validateFilters(@NonNull BundleVersionsGetContext ctx) throws BundleException {
        boolean hasFilterBy = !ctx.getFilterBy().isEmpty();
        boolean hasNewFilters = ctx.hasNewFilters();

        if (hasFilterBy && hasNewFilters) {
            throw buildBadRequestException(
                    "The 'filter_by' parameter cannot be used together with the new filter parameters "
                            + "(release_status, tag). Please use either 'filter_by' or the specific filter parameters, but not both.");
        }
    }
}
