/*
 * Gathers source items from existing release bundles named in the request. Each input bundle first
 * has its repository and project resolved. It then passes three checks in a fixed order: read
 * permission, existence as a non-draft bundle, and allowed origin. A bundle that fails a check is
 * reported to the grouped errors and dropped without affecting the others. Each surviving bundle
 * takes the next id from the shared BundleSourceId, its manifest is read, and every manifest
 * artifact becomes a source item tagged with that id in an insertion-ordered set.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundleModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundlesModel;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.util.ApplicationContextUtils.isAppTrustRequest;
import static com.jalrenor.bh.util.BundlePathUtils.buildBundleArtifactsRepoPath;
import static com.jalrenor.bh.util.BundlePathUtils.buildBundleManifestFilePath;
import static com.jalrenor.bh.util.BundlePathUtils.buildDraftBundleManifestFilePath;
import static java.util.Objects.requireNonNull;

@RequiredArgsConstructor
public class BundleSourceCollectorBundles implements BundleSourceCollector<BundleInputBundlesModel> {

    private final BundleManifestService manifestService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundlePathValidator pathValidator;

    @Override
    @NonNull
    public BundleSourceData collectData(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InnerSource<BundleInputBundlesModel> input,
            @NonNull BundleSourceId sourceId,
            @NonNull BundleGroupedErrors errors)
    {
        Set<BundleSourceItem> sourceItems = new LinkedHashSet<>();
        // The peek steps run because toList is terminal. Each bundle is resolved, checked and
        // processed before the next one is read, so ids follow request order among the bundles
        // that pass.
        List<BundleInputBundleModel> inputBundles = input.getSource().getReleaseBundles().stream()
                .peek(BundleProjectUtils::resolveBundleRepoAndProject)
                .filter(inputBundle -> validateInputBundleReadPermitted(ctx, inputBundle, errors))
                .filter(inputBundle -> validateSourceBundleExists(inputBundle, errors))
                .filter(inputBundle -> validateInputBundleOrigin(inputBundle, errors))
                .peek(inputBundle -> processSourceBundle(inputBundle, sourceItems, sourceId))
                .toList();
        // Incrementing bundle sourceId by 1 so each bundle's source items share a common sourceId of their own source bundle
        return BundleSourceData.builder()
                .sourceItems(sourceItems)
                .singleSource(inputBundles.size() < 2)
                .build();
    }

    private void processSourceBundle(
            @NonNull BundleInputBundleModel inputBundle,
            @NonNull Set<BundleSourceItem> sourceItems,
            @NonNull BundleSourceId sourceId)
    {
        // The id is taken before the manifest is read, so a failure while reading still uses up an
        // id.
        inputBundle.setSourceId(sourceId.nextId());
        BundleManifest manifest = manifestService.readBundleManifest(inputBundle);
        // Set the bundle origin from its manifest
        inputBundle.setOrigin(manifest.getOrigin());
        manifest.getArtifacts()
                // Populate source items and set the inputBundle sourceId
                .forEach(artifact -> {
                    BundleSourceItem sourceItem = mapToSourceItem(inputBundle, manifest, artifact);
                    // Reads the shared counter, not inputBundle's id; nothing advances it inside
                    // this loop, so every artifact of this bundle gets the id taken at the start
                    // of this method.
                    populateSourceId(sourceItem, sourceId.getId());
                    sourceItems.add(sourceItem);
                });
    }

    @NonNull
    private BundleSourceItem mapToSourceItem(
            @NonNull BundleInputBundleModel inputBundle,
            @NonNull BundleManifest manifest,
            @NonNull BundleArtifact artifact)
    {
        // repoPath points into the source bundle's own artifacts area, built from the bundle, the
        // package type and the artifact path. The creation time comes from the manifest and is the
        // same for all items of one bundle.
        return BundleSourceItem.builder()
                .size(artifact.getSize())
                .checksum(artifact.getSha256())
                .sourceRepositoryKey(artifact.getSourceRepoKey())
                .packageType(artifact.getPackageType())
                .packageName(artifact.getPackageName())
                .packageVersion(artifact.getPackageVersion())
                .repoPath(buildBundleArtifactsRepoPath(inputBundle, artifact.getPackageType(), artifact.getPathAndName()))
                .properties(mapToItemProperties(artifact))
                .sourceBundleCreatedAt(manifest.getCreatedMillis())
                .artifactRole(artifact.getPackageArtifactRole())
                .build();
    }

    @NonNull
    private List<BundleItemProperty> mapToItemProperties(@NonNull BundleArtifact artifact) {
        return artifact.getProperties().stream()
                .map(BundleArtifactProperty::toItemProperty)
                .toList();
    }

    private boolean validateInputBundleReadPermitted(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleInputBundleModel inputBundle,
            @NonNull BundleGroupedErrors errors)
    {
        String bundleName = inputBundle.getReleaseBundleName();
        // Depends on resolveBundleRepoAndProject having set both keys; a missing one throws here
        // instead of adding a grouped error.
        String repoKey = requireNonNull(inputBundle.getRepositoryKey());
        String projectKey = requireNonNull(inputBundle.getProjectKey());
        // A validator is chosen per repository key, and the same one builds the forbidden error
        // below.
        if (permissionValidator.get(repoKey).isBundleReadPermitted(repoKey, bundleName, projectKey)) {
            return true;
        }
        errors.add(permissionValidator.get(repoKey).buildBundleForbiddenReadException(ctx));
        return false;
    }

    private boolean validateSourceBundleExists(
            @NonNull BundleInputBundleModel inputBundle,
            @NonNull BundleGroupedErrors errors)
    {
        // The draft check comes first, so a draft is rejected with a bad request before the
        // finished manifest is looked up.
        String draftManifestPath = buildDraftBundleManifestFilePath(inputBundle);
        if (pathValidator.isExistingPath(draftManifestPath)) {
            errors.add(buildBadRequestException(
                    "Cannot use a draft Release Bundle as a source bundle: %s", inputBundle.getNameAndVersion()));
            return false;
        }
        String repoPath = buildBundleManifestFilePath(inputBundle);
        if (pathValidator.isExistingPath(repoPath)) {
            return true;
        }
        errors.add(buildNotFoundException("Input source not found: %s", inputBundle.getNameAndVersion()));
        return false;
    }

    private boolean validateInputBundleOrigin(
            @NonNull BundleInputBundleModel inputBundle,
            @NonNull BundleGroupedErrors errors)
    {
        String repoKey = requireNonNull(inputBundle.getRepositoryKey());
        // Application version repository keys end with application-versions
        if (repoKey.endsWith("application-versions") && !isAppTrustRequest()) {
            errors.add(buildAppTrustSourceException(inputBundle));
            return false;
        }
        return true;
    }

    @NonNull
    private BundleException buildAppTrustSourceException(@NonNull BundleInputBundleModel inputBundle) {
        // The bundle is identified by name and version, not by repository or project.
        return buildBadRequestException("Cannot use an application version as a Release Bundle source: %s/%s",
                inputBundle.getReleaseBundleName(), inputBundle.getReleaseBundleVersion());
    }
}
