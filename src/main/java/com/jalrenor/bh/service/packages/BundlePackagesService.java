/*
 * Builds package-oriented views of one release bundle version's contents. Each public method first
 * resolves the BundleRecord from the request context through the record service, then queries
 * artifact records for it and shapes them into response models. Types in ARTIFACT_PACKAGE_TYPES
 * are handled as plain artifact groups and every other type as a package, with artifacts of a
 * package type that lack a package name counted under generic. Version listings also call the
 * bridge to look up a package id for each package version.
 */
package com.jalrenor.bh.service.packages;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleContentViewGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.dao.record.BundlePackageGroupRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactsPage;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentResponseModel;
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
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class BundlePackagesService {
    /**
     * isPackage is true for any type not in this list, so an unknown or differently cased type
     * string is handled as a package.
     */
    private static final List<String> ARTIFACT_PACKAGE_TYPES = List.of("generic", "gitlfs", "vcs");

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    @NonNull
    public BundleContentResponseModel getBundleContent(@NonNull BundleContentViewGetContext ctx) {
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        // The page of groups follows the context's offset and limit.
        List<BundlePackageGroupRecord> packageRecords = bundleArtifactRecordService.getBundlePackageRecords(bundleRecord, ctx.getOffset(), ctx.getLimit());

        // A second, unpaged query, with null offset and limit, fetches all group records only to
        // count them, so the total does not depend on paging: with 25 groups, offset 0 and limit
        // 10 give 10 packages and a total of 25.
        long totalNumOfPackages = bundleArtifactRecordService.getBundlePackageRecords(bundleRecord, null, null).size();

        return BundleContentResponseModel.builder()
                                         .packages(packageRecords)
                                         .total(totalNumOfPackages)
                                         .build();
    }

    @NonNull
    public BundlePackagesModel getBundlePackages(@NonNull BundleVersionBaseContext ctx) {
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        // Both groupings below come from this single unpaged list, so their counts describe the
        // whole bundle.
        List<BundlePackageGroupRecord> packageRecords = bundleArtifactRecordService.getBundlePackageRecords(bundleRecord, null, null);
        List<BundlePackageModel> packages = getBundlePackages(packageRecords);
        List<BundlePackageModel> artifactPackages = getBundleArtifactPackages(packageRecords);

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
        // Package types list their versions; generic uses the generic artifact query; the
        // remaining artifact types use the paged query, of which only the artifacts are read.
        if (isPackage(ctx.getPackageType())) {
            return BundlePackageVersionsModel.builder()
                    .packageItems(getPackageVersions(ctx, bundleRecord))
                    .build();
        } else if ("generic".equals(ctx.getPackageType())) {
            List<BundleArtifact> bundleArtifacts = bundleArtifactRecordService.getBundleGenericArtifactsRecords(bundleRecord, ctx);
            return BundlePackageVersionsModel.builder()
                    .packageItems(getPackageArtifacts(ctx, bundleArtifacts))
                    .build();
        } else {
            BundleArtifactsPage artifactsPage = bundleArtifactRecordService.getBundlePackageArtifactRecords(bundleRecord, ctx);
            return BundlePackageVersionsModel.builder()
                    .packageItems(getPackageArtifacts(ctx, artifactsPage.artifacts()))
                    .build();
        }
    }

    @NonNull
    private List<BundlePackageModel> getBundlePackages(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        // Counts records, not artifacts: each record with a non-blank name adds one to its type.
        // Two named npm records and one named maven record give npm 2 and maven 1. Records with a
        // blank name are left to getForeignArtifactsCount.
        return packageRecords
                .stream()
                .filter(record -> isPackage(record.packageType()))
                .filter(record -> StringUtils.isNotBlank(record.packageName()))
                .collect(Collectors.groupingBy(BundlePackageGroupRecord::packageType, Collectors.summingLong(value -> 1L)))
                .entrySet()
                .stream()
                .map(entry -> BundlePackageModel.builder()
                        .packageType(entry.getKey())
                        .count(entry.getValue())
                        .build())
                .toList();
    }

    @NonNull
    private List<BundlePackageModel> getBundleArtifactPackages(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        long foreignArtifactsCount = getForeignArtifactsCount(packageRecords);
        // Sums numOfArtifacts per non-package type and adds the foreign count to generic only. The
        // result goes into an ArrayList because the next step may append to it.
        List<BundlePackageModel> artifactPackageRecords = packageRecords.stream()
                .filter(record -> !isPackage(record.packageType()))
                .collect(Collectors.groupingBy(BundlePackageGroupRecord::packageType, Collectors.summingLong(BundlePackageGroupRecord::numOfArtifacts)))
                .entrySet()
                .stream()
                .map(entry -> BundlePackageModel.builder()
                        .packageType(entry.getKey())
                        .count(calculateArtifactsCount(foreignArtifactsCount, entry.getKey(), entry.getValue()))
                        .build())
                .collect(Collectors.toCollection(ArrayList::new));

        // Without a generic record, foreign artifacts would vanish from the view, so a generic
        // group is added for them. One npm record with a blank name and 3 artifacts plus a vcs
        // record with 2 give vcs 2 and generic 3.
        createGenericPackageForForeignArtifactsIfNeeded(artifactPackageRecords, foreignArtifactsCount);
        return artifactPackageRecords;
    }

    private void createGenericPackageForForeignArtifactsIfNeeded(@NonNull List<BundlePackageModel> bundlePackages, long foreignArtifactsCount) {
        if (foreignArtifactsCount != 0 && bundlePackages.stream().noneMatch(record -> "generic".equals(record.getPackageType()))) {
            bundlePackages.add(BundlePackageModel.builder()
                    .count(foreignArtifactsCount)
                    .packageType("generic")
                    .build());
        }
    }

    // Artifacts of package types that have no package name are counted as generic artifacts
    private long getForeignArtifactsCount(@NonNull List<BundlePackageGroupRecord> packageRecords) {
        // Only package-type records with a blank package name are summed; a bundle with none
        // yields 0, and no generic group is then added.
        return packageRecords.stream()
                .filter(record -> isPackage(record.packageType()))
                .filter(record -> StringUtils.isBlank(record.packageName()))
                .mapToLong(BundlePackageGroupRecord::numOfArtifacts)
                .sum();
    }

    private static long calculateArtifactsCount(long foreignArtifactsCount, @NonNull String packageType, long artifactsCount) {
        // A generic group with 5 artifacts and 3 foreign artifacts reports 8; any other type keeps
        // its own count.
        return packageType.equals("generic") ? artifactsCount + foreignArtifactsCount : artifactsCount;
    }

    @NonNull
    private List<BundlePackageVersionModel> getPackageVersions(@NonNull BundlePackageGetContext ctx, @NonNull BundleRecord bundleRecord) {
        // Artifacts lacking a package name or version are skipped. No deduplication is done, so a
        // package version with several artifacts yields one entry for each of them.
        List<BundleArtifact> packageVersionArtifacts = bundleArtifactRecordService.getBundlePackageVersionCommonArtifactRecords(bundleRecord, ctx);
        return packageVersionArtifacts
                .stream()
                .filter(artifact -> StringUtils.isNotBlank(artifact.getPackageName()) && StringUtils.isNotBlank(artifact.getPackageVersion()))
                .map(artifact -> BundlePackageVersionModel.builder()
                        .name(artifact.getPackageName())
                        .version(artifact.getPackageVersion())
                        .packageId(findPackageVersionId(packageVersionArtifacts, artifact))
                        .path(getReleaseBundlePackageVersionPath(ctx, artifact, packageVersionArtifacts))
                        .build())
                .toList();
    }

    @Nullable
    private String findPackageVersionId(@NonNull List<BundleArtifact> bundleArtifacts, @NonNull BundleArtifact record) {
        // Looks up the package id through a path of the form sourceRepoKey/path from a matching
        // artifact; if the bridge returns an empty Optional, packageId is null.
        String sourcePath = findPackageVersionAnyArtifact(record.getPackageName(), record.getPackageVersion(), bundleArtifacts);
        return bridgeToArtifactory.getPackageId(sourcePath).orElse(null);
    }

    @NonNull
    private static String findPackageVersionAnyArtifact(@NonNull String packageName,
                                                       @NonNull String packageVersion,
                                                       @NonNull List<BundleArtifact> bundleArtifacts) {
        // Returns any matching artifact; which one is not fixed. The bad-request exception is
        // raised only when no artifact matches the name and version.
        return bundleArtifacts.stream()
                .filter(artifact -> packageName.equals(artifact.getPackageName()) && packageVersion.equals(artifact.getPackageVersion()))
                .map(artifact -> artifact.getSourceRepoKey() + "/" + artifact.getPath())
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Failed to find artifact for package version %s/%s", packageName, packageVersion));
    }

    @NonNull
    private static String getReleaseBundlePackageVersionPath(@NonNull BundlePackageGetContext ctx, @NonNull BundleArtifact record, @NonNull List<BundleArtifact> artifacts) {
        // The path comes from a matching artifact and is placed under the bundle's artifact repo
        // path using the context's package type.
        String path = getPackageVersionArtifact(record, artifacts).getPath();
        return BundlePathUtils.buildBundleArtifactsRepoPath(ctx, ctx.getPackageType(), path);
    }

    @NonNull
    private static BundleArtifact getPackageVersionArtifact(@NonNull BundleArtifact record, @NonNull List<BundleArtifact> artifacts) {
        return artifacts.stream()
                .filter(a -> Objects.equals(a.getPackageName(), record.getPackageName()) && Objects.equals(a.getPackageVersion(), record.getPackageVersion()))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Failed to find artifact for package version %s/%s", record.getPackageName(), record.getPackageVersion()));
    }

    @NonNull
    private static List<BundlePackageVersionModel> getPackageArtifacts(@NonNull BundlePackageGetContext ctx, @NonNull List<BundleArtifact> bundleArtifacts) {
        // For non-package listings each artifact becomes its own entry, with no packageId set.
        return bundleArtifacts.stream()
                .map(artifact -> buildBundlePackageVersionModel(ctx, artifact))
                .toList();
    }

    @NonNull
    private static BundlePackageVersionModel buildBundlePackageVersionModel(@NonNull BundlePackageGetContext ctx, @NonNull BundleArtifact artifact) {
        return BundlePackageVersionModel.builder()
                .name(BundlePathUtils.getPathTail(artifact.getPath()))
                .path(BundlePathUtils.buildBundleArtifactsRepoPath(ctx, artifact.getPackageType(), artifact.getPath()))
                .build();
    }

    private boolean isPackage(@NonNull String packageType) {
        // The check is an exact, case-sensitive List.contains on the type string.
        return !ARTIFACT_PACKAGE_TYPES.contains(packageType);
    }
    private static long calculateTotalItems(@NonNull List<BundlePackageModel> packageModels) {
        // Sums the count of every model; an empty list gives 0.
        return packageModels.stream()
                .mapToLong(BundlePackageModel::getCount)
                .sum();
    }
}
