/*
 * Collects bundle source items from an explicit list of artifact paths with optional SHA-256
 * values. It maps each path to its checksum and rewrites paths under virtual repositories to the
 * local repository holding the artifact. It looks the resolved paths up through the bridge and
 * drops unreadable items with a forbidden error. Package type, checksums and repository type are
 * then validated into errors, after which OCI layers are added and items tagged with the source
 * id.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactsModel;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Responsible for collecting input artifacts gathering sources from input artifacts model.
 * Handle also directly local vs virtual repo.
 *
 * In case of virtual repo, it will collect source item from the artifact local repo.
 */
@RequiredArgsConstructor
public class BundleSourceCollectorArtifacts implements BundleSourceCollector<BundleInputArtifactsModel> {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleGatherArtifactsService gatherArtifactsService;
    private final BundleSourceRepositoryValidator sourceRepositoryValidator;
    private final BundleSourcesPermissionValidator permissionValidator;

    @NonNull
    @Override
    public BundleSourceData collectData(@NonNull final BundleVersionCreateContext ctx,
                                        @NonNull final InnerSource<BundleInputArtifactsModel> input,
                                        @NonNull final BundleSourceId sourceId,
                                        @NonNull final BundleGroupedErrors errors) {
        // The input takes the next source id, and the same sourceId object later tags the items.
        input.getSource().setSourceId(sourceId.nextId());

        // Copying into a HashSet removes artifacts that are equal under the model's equals. Two
        // unequal artifacts with the same path, such as ones with different sha256 values, still
        // reach toMap below, which throws IllegalStateException on the duplicate key.
        Set<BundleInputArtifactModel> artifacts = new HashSet<>(input.getSource().getArtifacts());

        // The map keys end up as resolved paths, so the checksum check below compares items
        // against local paths rather than the virtual paths that were requested.
        Map<String, String> repoPathsToSha256 = resolveVirtualRepoPathsToSha256(mapRepoPathsToSha256(artifacts));
        // The bridge gets an independent copy of the keys instead of a view backed by the checksum
        // map.
        Set<String> repoPaths = new HashSet<>(repoPathsToSha256.keySet());

        Set<BundleSourceItem> sourceItems = bridgeToArtifactory.collectBundleSourceItemsByFiles(repoPaths);

        // Everything after this line works only on readable items, so forbidden items produce no
        // package or checksum errors.
        sourceItems = validateSourceItemsReadPermitted(sourceItems, permissionValidator, errors);

        BundleSourceValidator.validateSourceItemsPackageType(sourceItems, errors);
        BundleSourceValidator.validateSourceItemsChecksums(sourceItems, repoPathsToSha256, errors);
        sourceRepositoryValidator.validateRepositoryType(sourceItems, errors);

        sourceItems = resolveOciLayers(sourceItems, input, gatherArtifactsService);
        populateSourceIds(sourceItems, sourceId);

        return BundleSourceData.builder().sourceItems(sourceItems).build();
    }

    @NonNull
    private Map<String, String> mapRepoPathsToSha256(@NonNull final Set<BundleInputArtifactModel> artifacts) {
        // Collectors.toMap throws on duplicate keys and on null values, which is why
        // getOptionalSha256 turns a missing checksum into an empty string.
        return artifacts.stream()
                        .collect(Collectors.toMap(BundleInputArtifactModel::getPath,
                                                  this::getOptionalSha256));
    }

    @NonNull
    private Map<String, String> resolveVirtualRepoPathsToSha256(@NonNull final Map<String, String> repoPathsToSha256) {
        // Two requests can resolve to one local path, for example "virt/a.jar" with "" and
        // "local/a.jar" with "abc". The merge keeps the non-empty value, "abc". When both are
        // non-empty, the one met first in the map's iteration order is kept.
        return repoPathsToSha256.entrySet().stream()
                                .collect(Collectors.toMap(entry -> resolveVirtualRepoPath(entry.getKey()),
                                                          Map.Entry::getValue,
                                                          (first, second) -> first.isEmpty() ? second : first));
    }

    @NonNull
    private String getOptionalSha256(@NonNull final BundleInputArtifactModel artifact) {
        return Optional.ofNullable(artifact.getSha256()).orElse("");
    }

    @NonNull
    private String resolveVirtualRepoPath(@NonNull String repoPath) {
        // For example, "virt-repo/org/a.jar" splits into the key "virt-repo" and the relative path
        // "org/a.jar".
        int firstSlashIndex = repoPath.indexOf('/');

        // Without a '/' there is no repo key to resolve, keep the path as is
        if (firstSlashIndex == -1) {
            return repoPath;
        }

        String currentRepoKey = repoPath.substring(0, firstSlashIndex);
        // Paths in non-virtual repositories are returned unchanged.
        if (!bridgeToArtifactory.isVirtualRepo(currentRepoKey)) {
            return repoPath;
        }

        String relArtifactPath = repoPath.substring(firstSlashIndex + 1);

        // If the bridge names a local repo such as "libs-local", the result is
        // "libs-local/org/a.jar". An empty Optional keeps the original virtual path.
        return bridgeToArtifactory.getArtifactSourceRepoKeyFromVirtualRepo(currentRepoKey, relArtifactPath)
                                  .map(localRepoKey -> localRepoKey + "/" + relArtifactPath)
                                  .orElse(repoPath);
    }
}
