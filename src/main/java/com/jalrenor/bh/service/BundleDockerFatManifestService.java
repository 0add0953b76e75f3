package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.model.docker.DockerFatManifestModel;
import com.jalrenor.bh.util.BundleDockerUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Service to handle Docker fat manifests for bundle creation source files.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleDockerFatManifestService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * This method scans Docker fat manifests (list) from bundle creation source. When such manifest is found
     * it processes it and returns a set of all docker layers located under all the manifests from the list.
     *
     * @param sourceItems set of bundle source items to scan for manifest lists (fat manifests)
     * @return a new set of bundle source items containing manifests of every platform listed in each found manifest list.
     */
    @NonNull
    public Set<BundleSourceItem> collectDockerLayers(@NonNull Set<BundleSourceItem> sourceItems) {
        // collect manifests of each platform from fat manifests and add their definitions to the source items list
        Set<BundleSourceItem> additionalLayers = new HashSet<>();
        BundleDockerUtils.getDockerManifestItems(sourceItems, "list.manifest.json")
                .forEach(dockerFatManifest -> {
                    try {
                        // Tries the digest layout first. Only when nothing is found does it retry
                        // with the promoted layout.
                        Set<BundleSourceItem> layers = resolveFatManifest(dockerFatManifest, false);
                        if (layers.isEmpty()) {
                            // try to look for promoted layers
                            layers.addAll(resolveFatManifest(dockerFatManifest, true));
                        }
                        additionalLayers.addAll(layers);
                    } catch (IOException e) {
                        log.error(
                                "Couldn't read Docker fat manifest {}",
                                dockerFatManifest.getRepoPath(),
                                e
                        );
                    }
                });
        return additionalLayers;
    }

    @NonNull
    private Set<BundleSourceItem> resolveFatManifest(@NonNull BundleSourceItem manifestFile, boolean promoted) throws IOException {
        DockerFatManifestModel fatManifestModel = getFatManifestModel(manifestFile);
        // Builds one clause per platform manifest and joins them with $or into a single AQL query.
        List<String> aqls = new ArrayList<>(fatManifestModel.getManifests().size());
        for (DockerFatManifestModel.Manifest manifestMetaData : fatManifestModel.getManifests()) {
            String repo = BundlePathUtils.getRepo(manifestFile.getRepoPath());
            // Search both the path itself and its remote cache form, where ':' is stored as '__'
            String path = getPath(manifestFile, manifestMetaData, promoted);
            // Every ':' is replaced, so a digest "sha256:ab" is also searched as "sha256__ab".
            String pathToRemoteCache = path.replace(":", "__");
            aqls.add(String.format("{\"$and\":[{\"repo\": \"%s\"},{\"$or\": [{\"path\": \"%s\"}, {\"path\": \"%s\"}]}]}", repo, path, pathToRemoteCache));
        }
        String ands = String.join(", ", aqls);
        String aql = String.format("items.find({\"$or\": [%s]})", ands);
        return bridgeToArtifactory.collectBundleSourceItemsByAql(aql);
    }

    private String getPath(BundleSourceItem manifestFile, DockerFatManifestModel.Manifest manifestMetaData, boolean promoted) {
        String digest = manifestMetaData.getDigest();
        String versionPath = BundlePathUtils.getPathAndName(manifestFile.getRepoPath());
        // For a list manifest at "app/1.0/list.manifest.json", the image path is "app". A digest
        // "sha256:ab" then gives "app/sha256:ab", and the promoted form gives
        // "app/1.0-linux-amd64".
        String imagePath = Path.of(versionPath).getParent().toString();
        // Promoted images: <version path>-<operating system>-<architecture>
        // Otherwise: <image path>/<image digest>
        if (promoted) {
            return String.format("%s-%s-%s", versionPath, manifestMetaData.getPlatform().getOs(), manifestMetaData.getPlatform().getArchitecture());
        }
        return String.format("%s/%s", imagePath, digest);
    }

    @NonNull
    private DockerFatManifestModel getFatManifestModel(@NonNull BundleSourceItem manifestFile) throws IOException {
        try (InputStream inputStream = bridgeToArtifactory.readFile(manifestFile.getRepoPath())) {
            return BundleJsonUtils.readCamelCase(inputStream, DockerFatManifestModel.class);
        }
    }
}
