/*
 * Fills release bundle source items with package name, version and a LEAD, NON_LEAD or STANDALONE
 * role, using package metadata looked up through the Artifactory bridge. It also builds read views
 * of a stored bundle's package groups and artifact groups. On creation, a lead flag is fetched for
 * each repo path first. Metadata is then fetched only for lead items and spread over every
 * artifact path it lists, and the role map is derived from both maps before each item is rebuilt.
 * The view methods read records through the two record services and split types with isPackage
 * into package types and the artifact types generic, gitlfs and vcs.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageInfo;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.dao.record.BundlePackageGroupRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactsPage;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageVersionModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageVersionsModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackagesModel;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
@RequiredArgsConstructor
public class BundlePackageService {

    /**
     * Types treated as plain artifacts rather than packages; isPackage returns true for every
     * other string, including unknown ones.
     */
    private static final List<String> ARTIFACT_PACKAGE_TYPES = List.of("generic", "gitlfs", "vcs");
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    /**
     * The three maps must be built in this order, since metadata needs the lead flags and roles
     * need both. Items come back as new builder copies collected into a new set.
     */
    @NonNull
    public Set<BundleSourceItem> populatePackageMetadata(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull Set<BundleSourceItem> sourceItems
    ) {
        // Collectors.toMap without a merge function throws IllegalStateException on a repeated
        // key, so two items sharing a repo path fail here, as do conflicting metadata values from
        // mergePackageMetadata.
        try {
            Map<String, Boolean> leadArtifactsMap = prepareLeadArtifactsMap(sourceItems);
            Map<String, BundlePackageInfo> metadataMap = prepareItemsPackageMetadata(ctx, sourceItems, leadArtifactsMap);
            Map<String, PackageArtifactRole> artifactRoleMap = prepareArtifactRoleMap(sourceItems, metadataMap, leadArtifactsMap);

            return sourceItems.stream()
                    .map(sourceItem -> updateItemWithPackageInfo(sourceItem, metadataMap))
                    .map(sourceItem -> updateItemWithPackageRole(sourceItem, artifactRoleMap))
                    .collect(Collectors.toSet());
        } catch (IllegalStateException e) {
            // Dumps every collected item before rethrowing so the offending paths can be found in
            // the log; the exception itself is not changed.
            logDuplications(ctx, sourceItems);
            throw e;
        }
    }

    @NonNull
    private static BundleSourceItem updateItemWithPackageInfo(
            @NonNull BundleSourceItem sourceItem,
            @NonNull Map<String, BundlePackageInfo> metaDataMap
    ) {
        // Only paths listed as version artifacts of some lead item's package have an entry here;
        // other items are returned unchanged.
        var bundlePackageInfo = metaDataMap.get(sourceItem.getRepoPath());
        return Objects.nonNull(bundlePackageInfo) ? updatePackageInfo(sourceItem, bundlePackageInfo) : sourceItem;
    }

    @NonNull
    private static BundleSourceItem updateItemWithPackageRole(
            @NonNull BundleSourceItem sourceItem,
            @NonNull Map<String, PackageArtifactRole> artifactRoleMap
    ) {
        // A role already set on the item wins over the computed one.
        if (Objects.nonNull(sourceItem.getArtifactRole())) {
            return sourceItem;
        }

        // The role map holds every item's repo path, so this lookup finds an entry for each item
        // in the set it was built from.
        var role = artifactRoleMap.get(sourceItem.getRepoPath());
        return sourceItem.toBuilder()
                .artifactRole(role)
                .build();
    }

    @NonNull
    private Map<String, BundlePackageInfo> prepareItemsPackageMetadata(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull Set<BundleSourceItem> sourceItems,
            @NonNull Map<String, Boolean> leadArtifactsMap
    ) {
        // One bridge call is made per lead item, and items with no package metadata are dropped by
        // the Optional filter.
        return sourceItems.stream()
                .filter(item -> leadArtifactsMap.get(item.getRepoPath()))
                .map(item -> bridgeToArtifactory.getRepositoryPackageMetadata(item.getRepoPath()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(metadata -> metadata.getVersionArtifacts().stream()
                        .map(artifactPath -> Pair.of(artifactPath, metadata.getBundlePackageInfo())))
                .collect(Collectors.toMap(
                        Pair::getKey,
                        Pair::getValue,
                        this::mergePackageMetadata
                ));
    }

    /**
     * Used as the toMap merge function when two lead items list the same artifact path.
     */
    @NonNull
    private BundlePackageInfo mergePackageMetadata(@NonNull BundlePackageInfo existing, @NonNull BundlePackageInfo replacement) {
        // Equal info keeps a single entry; differing info for one path means the path would belong
        // to two packages, so creation fails.
        if (Objects.equals(existing, replacement)) {
            return existing;
        } else {
            throw new IllegalStateException(String.format("Duplicate key with different values: existing=%s, replacement=%s", existing, replacement));
        }
    }

    /**
     * Writes one warning holding the bundle's name and version and each source item on its own
     * line.
     */
    private void logDuplications(@NonNull BundleVersionCreateContext ctx, @NonNull Set<BundleSourceItem> sourceItems) {
        StringBuilder message = new StringBuilder();
        message.append("Duplicate source items found while creating a Release Bundle: ");
        message.append(ctx.getNameAndVersion()).append("\n");
        message.append("Collected artifacts: \n");
        message.append("[\n");
        sourceItems.forEach(item -> message.append("    ").append(item).append(",\n"));
        message.append("]\n");
        log.warn(message.toString());
    }

    @NonNull
    private static BundleSourceItem updatePackageInfo(@NonNull BundleSourceItem sourceItem, @NonNull BundlePackageInfo bundlePackageInfo) {
        return sourceItem.toBuilder()
                .packageName(bundlePackageInfo.getPackageName())
                .packageVersion(bundlePackageInfo.getPackageVersion())
                .build();
    }

    /**
     * Calls isLeadArtifact once for each source item; a repeated repo path throws
     * IllegalStateException from toMap.
     */
    @NonNull
    private Map<String, Boolean> prepareLeadArtifactsMap(@NonNull Set<BundleSourceItem> sourceItems) {
        return sourceItems.stream()
                .map(BundleSourceItem::getRepoPath)
                .collect(Collectors.toMap(
                        Function.identity(),
                        bridgeToArtifactory::isLeadArtifact
                ));
    }

    @NonNull
    private Map<String, PackageArtifactRole> prepareArtifactRoleMap(
            @NonNull Set<BundleSourceItem> sourceItems,
            @NonNull Map<String, BundlePackageInfo> metadataMap,
            @NonNull Map<String, Boolean> leadArtifactsMap
    ) {
        return sourceItems.stream()
                .collect(Collectors.toMap(
                        BundleSourceItem::getRepoPath,
                        sourceItem -> {
                            // Paths never listed by any lead's metadata are not part of a package.
                            if (!metadataMap.containsKey(sourceItem.getRepoPath())) {
                                return PackageArtifactRole.STANDALONE;
                            }

                            // BooleanUtils.isTrue treats null as false. A listed path whose own
                            // flag is false is a NON_LEAD member of a lead's package, for example
                            // the pkg.jar beside a lead pkg.pom.
                            return BooleanUtils.isTrue(leadArtifactsMap.get(sourceItem.getRepoPath()))
                                    ? PackageArtifactRole.LEAD
                                    : PackageArtifactRole.NON_LEAD;
                        }
                ));
    }

    @NonNull
    public BundlePackagesModel getBundlePackages(@NonNull BundleVersionBaseContext ctx) {
        // Both null arguments are passed as-is to getBundlePackageRecords, so all package group
        // records of the bundle are loaded.
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        List<BundlePackageGroupRecord> packageRecords = bundleArtifactRecordService.getBundlePackageRecords(bundleRecord, null, null);
        var packages = getBundlePackages(packageRecords);
        var artifactPackages = getBundleArtifactPackages(packageRecords);

        // Each total is the sum of the counts in its group list.
        return BundlePackagesModel.builder()
                .packageGroupsCount(calculateTotalItems(packages))
                .packageGroups(packages)
                .artifactGroupsCount(calculateTotalItems(artifactPackages))
                .artifactGroups(artifactPackages)
                .build();
    }

    @NonNull
    public BundlePackageVersionsModel getBundlePackageVersions(@NonNull BundlePackageGetContext ctx) {
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);

        // Package types list versions, generic reads its own generic artifact records, and any
        // other artifact type such as gitlfs or vcs reads a page of artifact records.
        if (isPackage(ctx.getPackageType())) {
            return BundlePackageVersionsModel.builder()
                    .packageItems(getPackageVersions(ctx, bundleRecord))
                    .build();
        } else if ("generic".equals(ctx.getPackageType())) {
            var bundleArtifacts = bundleArtifactRecordService.getBundleGenericArtifactsRecords(bundleRecord, ctx);
            return BundlePackageVersionsModel.builder()
                    .packageItems(getPackageArtifacts(ctx, bundleArtifacts))
                    .build();
        }

        BundleArtifactsPage artifactsPage = bundleArtifactRecordService.getBundlePackageArtifactRecords(bundleRecord, ctx);
        // Only the artifacts of the returned page are used.
        return BundlePackageVersionsModel.builder()
                .packageItems(getPackageArtifacts(ctx, artifactsPage.artifacts()))
                .build();
    }

    /**
     * Counts records, not artifacts, per package type. For example, two npm records and one docker
     * record give npm 2 and docker 1. Records with a blank package name are left to
     * getForeignArtifactsCount.
     */
    @NonNull
    private List<BundlePackageModel> getBundlePackages(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        return packageRecords.stream()
                .filter(record -> isPackage(record.packageType()))
                .filter(record -> StringUtils.isNotBlank(record.packageName()))
                .collect(Collectors.groupingBy(BundlePackageGroupRecord::packageType, Collectors.summingLong(value -> 1)))
                .entrySet().stream()
                .map(entry -> BundlePackageModel.builder()
                        .packageType(entry.getKey())
                        .count(entry.getValue())
                        .build())
                .toList();
    }

    /**
     * Sums numOfArtifacts per artifact type and adds the foreign count into generic. A mutable
     * ArrayList is collected because a generic entry may be appended afterwards.
     */
    @NonNull
    private List<BundlePackageModel> getBundleArtifactPackages(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        long foreignArtifactsCount = getForeignArtifactsCount(packageRecords);

        var artifactPackageRecords = packageRecords.stream()
                .filter(record -> !isPackage(record.packageType()))
                .collect(Collectors.groupingBy(BundlePackageGroupRecord::packageType, Collectors.summingLong(BundlePackageGroupRecord::numOfArtifacts)))
                .entrySet().stream()
                .map(entry -> BundlePackageModel.builder()
                        .packageType(entry.getKey())
                        .count(calculateArtifactsCount(foreignArtifactsCount, entry.getKey(), entry.getValue()))
                        .build())
                .collect(Collectors.toCollection(ArrayList::new));

        createGenericPackageForForeignArtifactsIfNeeded(artifactPackageRecords, foreignArtifactsCount);
        return artifactPackageRecords;
    }

    private void createGenericPackageForForeignArtifactsIfNeeded(@NonNull List<BundlePackageModel> bundlePackages, long foreignArtifactsCount) {
        // Adds a generic group only when foreign artifacts exist and no generic record was found.
        // For example, with no generic records and 3 foreign artifacts the result gains generic 3.
        if (foreignArtifactsCount != 0 && bundlePackages.stream().noneMatch(record -> "generic".equals(record.getPackageType()))) {
            bundlePackages.add(
                    BundlePackageModel.builder()
                            .count(foreignArtifactsCount)
                            .packageType("generic")
                            .build()
            );
        }
    }

    /**
     * Foreign artifacts are artifacts in package-type records that have no package name; they are
     * reported under generic.
     */
    private long getForeignArtifactsCount(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        return packageRecords.stream()
                .filter(record -> isPackage(record.packageType()))
                .filter(record -> StringUtils.isBlank(record.packageName()))
                .mapToLong(BundlePackageGroupRecord::numOfArtifacts)
                .sum();
    }

    /**
     * Example: generic records totalling 5 plus 3 foreign artifacts give generic 8; other types
     * keep their own sum.
     */
    private static long calculateArtifactsCount(long foreignArtifactsCount, @NonNull String packageType, long artifactsCount) {
        return packageType.equals("generic") ? artifactsCount + foreignArtifactsCount : artifactsCount;
    }

    @NonNull
    private List<BundlePackageVersionModel> getPackageVersions(
            @NonNull BundlePackageGetContext ctx,
            @NonNull BundleRecord bundleRecord
    ) {
        List<BundleArtifact> packageVersionArtifacts = bundleArtifactRecordService.getBundlePackageVersionCommonArtifactRecords(bundleRecord, ctx);

        // Yields one entry per artifact whose name and version are both non-blank, and each entry
        // triggers its own package id lookup through the bridge.
        return packageVersionArtifacts.stream()
                .filter(artifact -> StringUtils.isNotBlank(artifact.getPackageName()) && StringUtils.isNotBlank(artifact.getPackageVersion()))
                .map(artifact -> BundlePackageVersionModel.builder()
                        .name(artifact.getPackageName())
                        .version(artifact.getPackageVersion())
                        .packageId(findPackageVersionId(packageVersionArtifacts, artifact))
                        .path(getReleaseBundlePackageVersionPath(ctx, artifact, packageVersionArtifacts))
                        .build()
                )
                .toList();
    }

    /**
     * Package ID can be extracted from any artifact belonging to the provided version,
     * It does not matter which artifact we will use as long as it belongs to the version.
     */
    @Nullable
    public String getPackageId(@NonNull ReleasableRecord record) {
        // A blank version returns null without calling the bridge.
        if (StringUtils.isBlank(record.getVersion())) {
            return null;
        }
        // The repo path is the source repo key and the path-and-name joined by a slash, the same
        // form findPackageVersionAnyArtifact builds.
        String repoPath = record.getSourceRepoKey() + "/" + record.getPathAndName();
        return bridgeToArtifactory.getPackageId(repoPath)
                .orElse(null);
    }

    @Nullable
    private String findPackageVersionId(
            @NonNull List<BundleArtifact> bundleArtifacts,
            @NonNull BundleArtifact record
    ) {
        String sourcePath = findPackageVersionAnyArtifact(record.getPackageName(), record.getPackageVersion(), bundleArtifacts);
        // An empty result from the bridge becomes null.
        return bridgeToArtifactory.getPackageId(sourcePath)
                .orElse(null);
    }

    @NonNull
    private static String findPackageVersionAnyArtifact(
            @NonNull String packageName,
            @NonNull String packageVersion,
            @NonNull List<BundleArtifact> bundleArtifacts
    ) {
        // Returns the repo path of the first matching artifact found; no match becomes a
        // bad-request exception.
        return bundleArtifacts.stream()
                .filter(artifact -> packageName.equals(artifact.getPackageName())
                                && packageVersion.equals(artifact.getPackageVersion()))
                .map(artifact -> artifact.getSourceRepoKey() + "/" + artifact.getPathAndName())
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException(
                                "Failed to find artifact for package version %s/%s",
                                packageName, packageVersion
                        )
                );
    }

    @NonNull
    private static String getReleaseBundlePackageVersionPath(
            @NonNull BundlePackageGetContext ctx,
            @NonNull BundleArtifact record,
            @NonNull List<BundleArtifact> artifacts
    ) {
        var artifact = getPackageVersionArtifact(record, artifacts);
        // The path uses the package type from the request context together with the matched
        // artifact's path-and-name.
        return BundlePathUtils.buildBundleArtifactsRepoPath(ctx, ctx.getPackageType(), artifact.getPathAndName());
    }

    @NonNull
    private static BundleArtifact getPackageVersionArtifact(@NonNull BundleArtifact record, @NonNull List<BundleArtifact> artifacts) {
        // Objects.equals is used here, so null names or versions match each other rather than
        // failing.
        return artifacts.stream()
                .filter(artifact -> Objects.equals(artifact.getPackageName(), record.getPackageName())
                                && Objects.equals(artifact.getPackageVersion(), record.getPackageVersion()))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException(
                                "Failed to find artifact for package version %s/%s",
                                record.getPackageName(), record.getPackageVersion()
                        )
                );
    }

    @NonNull
    private static List<BundlePackageVersionModel> getPackageArtifacts(@NonNull BundlePackageGetContext ctx, @NonNull List<BundleArtifact> bundleArtifacts) {
        return bundleArtifacts.stream()
                .map(artifact -> buildBundlePackageVersionModel(ctx, artifact))
                .toList();
    }

    /**
     * Artifact entries carry only a name and a path; the path uses the artifact's own package type
     * rather than the context's.
     */
    @NonNull
    private static BundlePackageVersionModel buildBundlePackageVersionModel(@NonNull BundlePackageGetContext ctx, @NonNull BundleArtifact artifact) {
        return BundlePackageVersionModel.builder()
                .name(artifact.getName())
                .path(BundlePathUtils.buildBundleArtifactsRepoPath(ctx, artifact.getPackageType(), artifact.getPathAndName()))
                .build();
    }

    public static boolean isPackage(@NonNull String packageType) {
        return !ARTIFACT_PACKAGE_TYPES.contains(packageType);
    }

    /**
     * Adds up the count field of every model, giving 0 for an empty list.
     */
    private static long calculateTotalItems(@NonNull  List<BundlePackageModel> packageModels) {
        return packageModels.stream()
                .mapToLong(BundlePackageModel::getCount)
                .sum();
    }
}
