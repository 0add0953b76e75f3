/*
 * Assembles descriptor views of a Release Bundle version and derives its Xray SHA-256, a SHA-256
 * over the descriptor's snake-case JSON. Most entry points first load the version's record through
 * bundleRecordService, then its artifact records through bundleArtifactRecordService, then map
 * both into a model. When no digest is stored, it is computed by serializing a descriptor,
 * escaping characters above 0xFFFD and hashing the text. Build dependencies come from build
 * manifest files read through the Artifactory bridge, with each module's dependencies linked to
 * the bundle artifacts whose SHA-256 also appears among that module's artifacts.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactsPage;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.bundle.BundleItemDescriptor;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleBuildDependenciesModel;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleBuildDependencyModel;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModel;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleItemDescriptorModel;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.build.api.Module;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;

@RequiredArgsConstructor
public class BundleDescriptorService {

    private static final JavaUnicodeEscaper JAVA_UNICODE_ESCAPER = JavaUnicodeEscaper.above(0xFFFD);
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    @NonNull
    public BundleDescriptorModel getBundleDescriptor(@NonNull BundleVersionGetContext ctx) {
        // Only the artifacts list is narrowed by the request's offset and limit;
        // totalArtifactsCount still comes from the page's total count.
        return getBundleDescriptor(ctx, ctx.getOffset(), ctx.getLimit());
    }

    @NonNull
    private BundleDescriptorModel getBundleDescriptor(@NonNull BundleVersionContext ctx, @Nullable Integer offset, @Nullable Integer limit) {
        BundleRecord bundle = bundleRecordService.getBundleRecord(ctx);
        BundleArtifactsPage artifactsPage = bundleArtifactRecordService.getBundleArtifactRecords(bundle, offset, limit);
        return buildBundleDescriptor(bundle, artifactsPage);
    }

    /**
     * Reads the descriptor of a Release Bundle version from its records: its artifacts, each with its properties.
     */
    @NonNull
    public BundleDescriptor readBundleDescriptor(@NonNull BundleVersionContext ctx) {
        BundleRecord bundle = bundleRecordService.getBundleRecord(ctx);
        // Offset and limit are passed as null, the same arguments used when a descriptor is built
        // for hashing.
        List<BundleArtifact> artifacts = bundleArtifactRecordService.getBundleArtifactRecords(bundle, null, null).artifacts();
        // Unlike buildBundleDescriptor, this result has no total count or draft flag, and each
        // artifact keeps its properties.
        return BundleDescriptor.builder()
                .serviceId(bundle.getServiceId())
                .created(BundleDateTimeUtils.formatIsoDateTime(bundle.getCreatedAt()))
                .createdMillis(bundle.getCreatedAt())
                .createdBy(bundle.getCreatedBy())
                .artifacts(artifacts.stream().map(BundleDescriptorService::buildBundleItemDescriptor).toList())
                .build();
    }

    @NonNull
    private static BundleItemDescriptor buildBundleItemDescriptor(@NonNull BundleArtifact artifact) {
        // A null properties list becomes empty, and each property's values are copied into a new
        // LinkedList, so the descriptor does not hold the artifact's own list.
        return BundleItemDescriptor.builder()
                .path(artifact.getPathAndName())
                .checksum(artifact.getSha256())
                .sourceRepositoryKey(artifact.getSourceRepoKey())
                .packageType(artifact.getPackageType())
                .size(artifact.getSize())
                .properties(Optional.ofNullable(artifact.getProperties()).orElseGet(List::of).stream()
                        .map(property -> BundleItemProperty.builder()
                                .key(property.getKey())
                                .values(new LinkedList<>(property.getValues()))
                                .build())
                        .toList())
                .build();
    }

    @NonNull
    public BundleBuildDependenciesModel getBundleBuildDependencies(@NonNull BundleVersionContext ctx) {
        BundleRecord bundle = bundleRecordService.getBundleRecord(ctx);
        BundleArtifactsPage allArtifacts = bundleArtifactRecordService.getBundleArtifactRecords(bundle, null, null);
        // A stored digest is reused; a null or blank one is recomputed from a descriptor built
        // over the same artifacts, and the result is not saved here.
        String xraySha256 = bundle.getXraySha256();
        if (StringUtils.isBlank(xraySha256)) {
            BundleDescriptorModel descriptor = buildBundleDescriptor(bundle, allArtifacts);
            xraySha256 = calculateBundleXraySha256(descriptor);
        }

        // The same artifacts list is matched against every module found in every build manifest.
        List<BundleBuildDependencyModel> dependencies = getBundleBuildDependencies(ctx, allArtifacts.artifacts());
        return new BundleBuildDependenciesModel(xraySha256, dependencies);
    }

    @NonNull
    private List<BundleBuildDependencyModel> getBundleBuildDependencies(@NonNull BundleVersionContext ctx, @NonNull List<BundleArtifact> artifacts) {
        List<BundleBuildDependencyModel> dependencies = new LinkedList<>();
        // The walk expects the builds path, then one folder level, then a second folder level,
        // then manifest files; every child at the third level is read as a build manifest, and the
        // result order follows the order in which the bridge lists children.
        String bundleBuildsPath = BundlePathUtils.buildBundleBuildsPath(ctx);
        List<BundleFileInfo> buildRepoDirs = bridgeToArtifactory.getChildFileInfos(bundleBuildsPath);
        for (BundleFileInfo buildRepoDir : buildRepoDirs) {
            List<BundleFileInfo> buildNameDirs = bridgeToArtifactory.getChildFileInfos(buildRepoDir.getRepoPath());
            for (BundleFileInfo buildNameDir : buildNameDirs) {
                List<BundleFileInfo> buildManifests = bridgeToArtifactory.getChildFileInfos(buildNameDir.getRepoPath());
                for (BundleFileInfo buildManifest : buildManifests) {
                    populateBuildDependencies(buildManifest, artifacts, dependencies);
                }
            }
        }
        return dependencies;
    }

    private void populateBuildDependencies(@NonNull BundleFileInfo buildManifest, @NonNull List<BundleArtifact> artifacts,
                                           @NonNull List<BundleBuildDependencyModel> dependencies) {
        // The stream is closed by try-with-resources; an IOException from reading or parsing
        // becomes an internal server error, and a build with null modules adds nothing.
        try (InputStream is = bridgeToArtifactory.readFile(buildManifest.getRepoPath())) {
            Build build = BundleJsonUtils.readCamelCase(is, Build.class);
            if (Objects.isNull(build.getModules())) {
                return;
            }
            for (Module module : build.getModules()) {
                populateBuildModuleDependencies(module, artifacts, dependencies);
            }
        } catch (IOException e) {
            throw buildInternalServerException(e, "Failed to read build manifest");
        }
    }

    private void populateBuildModuleDependencies(@NonNull Module module, @NonNull List<BundleArtifact> artifacts, @NonNull List<BundleBuildDependencyModel> dependencies) {
        if (Objects.isNull(module.getDependencies())) {
            return;
        }
        List<String> artifactsSha256 = getArtifactsSha256(module, artifacts);
        // Each dependency is appended once per occurrence, so a dependency listed in several
        // modules or manifests appears several times, and all entries of one module share the same
        // artifactsSha256 list instance.
        for (Dependency buildDependency : module.getDependencies()) {
            BundleBuildDependencyModel dependency = mapDependency(buildDependency, artifactsSha256, module);
            dependencies.add(dependency);
        }
    }

    /**
     * The result keeps bundle artifact order and duplicates: module artifacts with hashes {a, b}
     * and bundle artifacts [a, c, a] give [a, a]; a module with null artifacts gives an empty
     * list.
     */
    @NonNull
    private List<String> getArtifactsSha256(@NonNull Module module, @NonNull List<BundleArtifact> artifacts) {
        if (Objects.isNull(module.getArtifacts())) {
            return List.of();
        }
        Set<String> moduleArtifactsSha256 = new HashSet<>();
        for (Artifact moduleArtifact : module.getArtifacts()) {
            moduleArtifactsSha256.add(moduleArtifact.getSha256());
        }
        List<String> artifactsSha256 = new LinkedList<>();
        for (BundleArtifact artifact : artifacts) {
            if (moduleArtifactsSha256.contains(artifact.getSha256())) {
                artifactsSha256.add(artifact.getSha256());
            }
        }
        return artifactsSha256;
    }

    @NonNull
    private BundleBuildDependencyModel mapDependency(@NonNull Dependency dependency, @NonNull List<String> artifactsSha256, @NonNull Module module) {
        // The dependency's remotePath becomes path, and the module's type is attached to every
        // dependency of that module.
        return BundleBuildDependencyModel.builder()
                .id(dependency.getId())
                .scopes(dependency.getScopes())
                .requestedBy(dependency.getRequestedBy())
                .type(dependency.getType())
                .sha1(dependency.getSha1())
                .sha256(dependency.getSha256())
                .md5(dependency.getMd5())
                .path(dependency.getRemotePath())
                .properties(dependency.getProperties())
                .moduleType(module.getType())
                .artifactsSha256(artifactsSha256)
                .build();
    }

    @NonNull
    public String getBundleDescriptorChecksum(@NonNull BundleVersionContext ctx) {
        // The checksum is the SHA-2 the bridge reports for the manifest file at this path, not a
        // hash computed here.
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        return bridgeToArtifactory.getFileInfo(repoPath).getSha2();
    }

    /**
     * Reads the bundle descriptor signed in the envelope of the Release Bundle version.
     */
    @NonNull
    public BundleDescriptor readBundleDescriptor(@NonNull BundleVersionContext ctx, @NonNull Envelope envelope) {
        // Any RuntimeException from base64 decoding or snake-case parsing becomes an internal
        // server error naming the version; the envelope's signatures are not checked here.
        try {
            return BundleJsonUtils.readSnakeCase(DsseUtils.decodeBase64(envelope.getPayload()), BundleDescriptor.class);
        } catch (RuntimeException e) {
            throw buildInternalServerException(e, "Invalid Release Bundle descriptor: %s", ctx.getNameAndVersion());
        }
    }

    @NonNull
    public Optional<String> getStoredBundleXraySha256(@NonNull BundleVersionContext ctx) {
        BundleRecord record = bundleRecordService.getBundleRecord(ctx);
        // The Optional is empty when the record has no stored digest.
        return Optional.ofNullable(record.getXraySha256());
    }

    @NonNull
    public String getBundleXraySha256(@NonNull BundleVersionContext ctx) {
        // Only a null stored value triggers recomputation; a blank stored value is returned as it
        // is, while getBundleBuildDependencies recomputes on blank.
        return getStoredBundleXraySha256(ctx).orElseGet(() -> {
            BundleDescriptorModel descriptor = getBundleDescriptor(ctx, null, null);
            return calculateBundleXraySha256(descriptor);
        });
    }

    @NonNull
    public String calculateBundleXraySha256(@NonNull BundleManifest manifest) {
        // The model comes from the manifest, not from stored records, with the total set to the
        // manifest's artifact count and no draft flag.
        BundleDescriptorModel descriptor = buildBundleDescriptor(manifest);
        return calculateBundleXraySha256(descriptor);
    }

    @NonNull
    private String calculateBundleXraySha256(@NonNull BundleDescriptorModel descriptor) {
        // The digest depends on the exact JSON text, so field order, field names and null handling
        // in the serializer all change the result.
        String spec = BundleJsonUtils.writeJsonSnakeCase(descriptor);
        return DigestUtils.sha256Hex(JAVA_UNICODE_ESCAPER.translate(spec));
    }

    @NonNull
    private BundleDescriptorModel buildBundleDescriptor(@NonNull BundleRecord bundle, @NonNull BundleArtifactsPage artifactsPage) {
        // totalArtifactsCount is the page's total, which can exceed the number of artifacts listed
        // when offset and limit narrow the page.
        return BundleDescriptorModel.builder()
                .serviceId(bundle.getServiceId())
                .totalArtifactsCount(artifactsPage.totalCount())
                .created(BundleDateTimeUtils.formatIsoDateTime(bundle.getCreatedAt()))
                .createdMillis(bundle.getCreatedAt())
                .createdBy(bundle.getCreatedBy())
                .draft(bundle.isDraft() ? true : null)
                .artifacts(artifactsPage.artifacts().stream().map(BundleItemDescriptorModel::new).toList())
                .build();
    }

    @NonNull
    private BundleDescriptorModel buildBundleDescriptor(@NonNull BundleManifest manifest) {
        // getArtifacts must not return null here, because its size is taken for the total count.
        List<BundleArtifact> artifacts = manifest.getArtifacts();
        return BundleDescriptorModel.builder()
                .serviceId(manifest.getServiceId())
                .totalArtifactsCount(artifacts.size())
                .created(BundleDateTimeUtils.formatIsoDateTime(manifest.getCreatedMillis()))
                .createdMillis(manifest.getCreatedMillis())
                .createdBy(manifest.getCreatedBy())
                .artifacts(artifacts.stream().map(BundleItemDescriptorModel::new).toList())
                .build();
    }
}
