/*
 * Checks the source artifacts gathered for a new bundle version and collects the problems in a
 * shared BundleGroupedErrors, so it does not stop at the first one. The static checks cover empty
 * input, banned package types, expected SHA-256 values and same-path collisions. The instance
 * method resolveSourceItemsCollisions keeps one item per package type and path. When two items
 * compete, it asks Artifactory through the bridge for their creation times. Callers pass the same
 * errors object through each step, so errors from earlier steps decide whether the not-found check
 * reports anything.
 */
package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.options.BundleConflictResolution;
import com.jalrenor.bh.util.BundlePathUtils;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the one constructor for the final bridge field, and the ConstructorProperties
 * annotation records its parameter name as bridgeToArtifactory.
 */
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties("bridgeToArtifactory")}))
public class BundleSourceValidator {

    // Only validateNoCollisionByRepo reads this field, to fetch file creation times, so the static
    // checks need no instance.
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    // Each item's package type must match an entry exactly, including letter case, to be rejected.
    public static final Set<String> PACKAGE_TYPE_BLACK_LIST = Set.of("pipeinfo", "buildinfo", "releasebundles");

    public static void validateSourceItemsNotEmpty(@NonNull BundleVersionCreateContext ctx,
                                                   @NonNull Set<BundleSourceItem> sourceItems,
                                                   @NonNull BundleGroupedErrors errors) {
        // Reports not found only on a real run that has no items and no errors recorded so far. A
        // dry run, or a request that has already collected an error, gets no extra not-found
        // entry.
        if (!ctx.isDryRun() && sourceItems.isEmpty() && errors.isEmpty()) {
            errors.add(BundleExceptionFactory.buildNotFoundException("Source artifacts not found"));
        }
    }

    // Without a request context (no dry run): the source items must not be empty
    public static void validateSourceItemsNotEmpty(@NonNull Set<BundleSourceItem> sourceItems) {
        if (sourceItems.isEmpty()) {
            // This variant has no errors collector, so it throws at once.
            throw BundleExceptionFactory.buildNotFoundException("Source artifacts not found");
        }
    }

    public static void validateSourceItemsPackageType(@NonNull Set<BundleSourceItem> sourceItems,
                                                      @NonNull BundleGroupedErrors errors) {
        // Each blacklisted item adds its own error, so two pipeinfo items give two entries.
        sourceItems.forEach(sourceItem -> {
            if (PACKAGE_TYPE_BLACK_LIST.contains(sourceItem.getPackageType())) {
                errors.add(buildUnsupportedPackageTypeException(sourceItem));
            }
        });
    }

    public static void validateSourceItemsChecksums(@NonNull Set<BundleSourceItem> sourceItems,
                                                    @NonNull Map<String, String> repoPathsToSha256,
                                                    @NonNull BundleGroupedErrors errors) {
        for (BundleSourceItem sourceItem : sourceItems) {
            // A repo path missing from the map gives null, which isNotBlank treats like a blank
            // value, so the item is not checked. For example, an expected value abc against an
            // item checksum abd adds a mismatch error.
            String expectedChecksum = repoPathsToSha256.get(sourceItem.getRepoPath());
            if (StringUtils.isNotBlank(expectedChecksum) && !expectedChecksum.equals(sourceItem.getChecksum())) {
                errors.add(buildMismatchedChecksumsException(sourceItem));
            }
        }
    }

    // Keeps one item per package type and path. The first item seen for a key is stored, and a
    // later item replaces it only when validateSourceItemNoCollisions returns true; that call also
    // records any conflict errors. Which item counts as first follows the input set's iteration
    // order. For example, two items under maven:lib/a.jar from one repository, created at 100 and
    // 200, leave only the one created at 200. The result is a new HashSet of the kept items.
    @NonNull
    public Set<BundleSourceItem> resolveSourceItemsCollisions(@NonNull BundleVersionCreateContext ctx,
                                                              @NonNull Set<BundleSourceItem> sourceItems,
                                                              @NonNull BundleGroupedErrors errors) {
        // Map to keep the chosen source item for each <packageType>:<path> combination
        Map<String, BundleSourceItem> sourceItemsByTypePath = new HashMap<>();
        sourceItems.forEach(sourceItem -> {
            String sourceItemPath = BundlePathUtils.buildBundleSourceItemPath(sourceItem);
            // The package type is part of the key, so one path under two package types is not a
            // collision.
            String cacheKey = sourceItem.getPackageType() + ":" + sourceItemPath;
            BundleSourceItem selectedSourceItem = sourceItemsByTypePath.get(cacheKey);
            if (Objects.isNull(selectedSourceItem) ||
                    validateSourceItemNoCollisions(ctx, selectedSourceItem, sourceItem, errors)
            ) {
                sourceItemsByTypePath.put(cacheKey, sourceItem);
            }
        });
        return new HashSet<>(sourceItemsByTypePath.values());
    }

    // Without a request context (no automatic conflict resolution): source items with the same <package type : path>
    // must come from one source repository with one binary; the first conflict is thrown.
    public static void validateSourceItemsNoCollisions(@NonNull Set<BundleSourceItem> sourceItems) {
        BundleGroupedErrors errors = new BundleGroupedErrors(1, true);
        Map<String, BundleSourceItem> sourceItemsByTypePath = new HashMap<>();
        for (BundleSourceItem sourceItem : sourceItems) {
            String pathAndName = BundlePathUtils.buildBundleSourceItemPath(sourceItem);
            // putIfAbsent keeps the first item for a key and returns it as other for any later
            // item with that key. For a new key, other is null.
            BundleSourceItem other = sourceItemsByTypePath.putIfAbsent(sourceItem.getPackageType() + ":" + pathAndName, sourceItem);
            // Equal repo paths count as one artifact and skip both checks. Otherwise a different
            // source repository adds a repository conflict and a different SHA-256 adds a binary
            // conflict, so one pair can add both errors.
            if (Objects.nonNull(other) && !other.getRepoPath().equals(sourceItem.getRepoPath())) {
                if (!other.getSourceRepositoryKey().equals(sourceItem.getSourceRepositoryKey())) {
                    errors.add(buildConflictingReposException(other.getRepoPath(), sourceItem.getRepoPath()));
                }
                validateNoCollisionByChecksum(pathAndName, sourceItem.getChecksum(), other.getChecksum(), errors);
            }
        }
    }

    // Validates that two source items with the same <package type : path> do not conflict.
    // Returns TRUE if the new source item needs to be preferred/added to the bundle, or FALSE if it is to be skipped.
    private boolean validateSourceItemNoCollisions(@NonNull BundleVersionCreateContext ctx,
                                                   @NonNull BundleSourceItem sourceItem,
                                                   @NonNull BundleSourceItem sourceItemNew,
                                                   @NonNull BundleGroupedErrors errors) {
        String repoPath = sourceItem.getRepoPath();
        String repoPathNew = sourceItemNew.getRepoPath();
        String sourceRepoKey = sourceItem.getSourceRepositoryKey();
        String sourceRepoKeyNew = sourceItemNew.getSourceRepositoryKey();

        // Validate paths and only then validate checksums:
        boolean preferNew = validateNoCollisionByRepo(ctx, repoPath, repoPathNew, sourceRepoKey, sourceRepoKeyNew, errors);

        // Both items share the key, so the path built from the stored item also stands for the new
        // one.
        String pathAndName = BundlePathUtils.buildBundleSourceItemPath(sourceItem);
        // The checksum check runs whatever the repository check decided, so an item that is
        // skipped but carries a different binary still adds an error.
        validateNoCollisionByChecksum(pathAndName, sourceItemNew.getChecksum(), sourceItem.getChecksum(), errors);
        return preferNew;
    }

    // Decides whether the new item replaces the stored one. The same repo path gives true.
    // Different source repositories without AUTOMATIC resolution add a conflict error and keep the
    // stored item. Otherwise the creation times of both files are fetched, and the new item wins
    // only when it is strictly newer, so equal times keep the stored item. For example, stored at
    // 1000 and new at 1500 gives true.
    public boolean validateNoCollisionByRepo(@NonNull BundleVersionCreateContext ctx,
                                             @NonNull String repoPath,
                                             @NonNull String repoPathNew,
                                             @NonNull String sourceRepoKey,
                                             @NonNull String sourceRepoKeyNew,
                                             @NonNull BundleGroupedErrors errors) {
        if (repoPath.equals(repoPathNew)) {
            return true;
        }

        if (!sourceRepoKey.equals(sourceRepoKeyNew) && ctx.getConflictResolution() != BundleConflictResolution.AUTOMATIC) {
            // Artifacts with the same path got fetched from multiple different repos.
            // In the case of 'automatically resolve conflicts', prefer the more recently-created item.
            errors.add(buildConflictingReposException(repoPath, repoPathNew));
            return false;
        }

        // Reached only for pairs from the same repository or under automatic resolution, and it
        // costs two bridge calls per collision.
        BundleFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath);
        BundleFileInfo fileInfoOther = bridgeToArtifactory.getFileInfo(repoPathNew);
        return fileInfoOther.getCreated() > fileInfo.getCreated();
    }

    // Validates the binary SHA256 of source items with the same <package type - path>.
    // If the SHA256s differ, the same artifact has multiple binaries and an error is reported.
    public static void validateNoCollisionByChecksum(@NonNull String pathAndName,
                                                     @NonNull String sha256A,
                                                     @NonNull String sha256B,
                                                     @NonNull BundleGroupedErrors errors) {
        // Compared with equals, so the same hash written in a different letter case counts as a
        // different binary.
        if (!sha256A.equals(sha256B)) {
            errors.add(buildConflictingBinariesException(pathAndName));
        }
    }

    @NonNull
    private static BundleException buildUnsupportedPackageTypeException(@NonNull BundleSourceItem sourceItem) {
        return BundleExceptionFactory.buildBadRequestException("Invalid source artifact: %s; contained in prohibited package types: [pipeinfo, buildinfo, releasebundles]",
                sourceItem.getRepoPath());
    }

    @NonNull
    private static BundleBadRequestException buildMismatchedChecksumsException(@NonNull BundleSourceItem sourceItem) {
        return BundleExceptionFactory.buildBadRequestException("Invalid source artifact: %s; mismatched checksums",
                sourceItem.getRepoPath());
    }

    // Both collision paths use this error, passing the stored item's repo path first and the later
    // item's second.
    @NonNull
    private static BundleException buildConflictingReposException(@NonNull String repoPath,
                                                                  @NonNull String repoPathNew) {
        return BundleExceptionFactory.buildBadRequestException("Conflicting source artifacts: multiple source repositories " +
                "for the same package type and path: %s vs %s", repoPath, repoPathNew);
    }

    @NonNull
    private static BundleException buildConflictingBinariesException(@NonNull String pathAndName) {
        // Reports the shared bundle path, not the repo paths of the two items.
        return BundleExceptionFactory.buildBadRequestException("Conflicting source artifact: %s; " +
                "multiple binaries for the same package type and path", pathAndName);
    }
}
