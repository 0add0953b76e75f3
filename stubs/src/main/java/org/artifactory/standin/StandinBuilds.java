// Stand-in for the host: builds. A build-info JSON (name, number, started, modules with artifacts and dependencies,
// properties) is stored in a build-info repository (default "artifactory-build-info") at
// <repo>/<name>/<number>-<started epoch millis>.json and read back from there. A build's files resolve to the stored
// files with the same sha256 (or sha1), preferring those with the build's build.name/build.number properties or its
// path. Release bundles attached to a build are recorded as values "repoKey/name/version" of the build-info file's
// "release-bundle" property.
package org.artifactory.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildFile;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.standin.StandinStorage.relativePath;

class StandinBuilds {
    static final String DEFAULT_REPO = "artifactory-build-info";
    static final String PACKAGE_TYPE = "buildinfo";
    static final String RELEASE_BUNDLE_PROPERTY = "release-bundle";
    private static final DateTimeFormatter STARTED = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .appendPattern("[XXX][XX]")
            .toFormatter();

    private final StandinStorage storage;
    private final StandinSources sources;
    private final ObjectMapper mapper = new ObjectMapper();

    StandinBuilds(StandinStorage storage, StandinSources sources) {
        this.storage = storage;
        this.sources = sources;
    }

    static String repo(String buildRepo) {
        return StringUtils.isBlank(buildRepo) ? DEFAULT_REPO : buildRepo;
    }

    // The repository path that a build-info JSON is stored at
    String buildInfoPath(byte[] json, String buildRepo) {
        JsonNode build = parse(json);
        return String.join("/", repo(buildRepo), required(build, "name"), required(build, "number") + "-"
                + millis(required(build, "started")) + ".json");
    }

    // The build-info file of the build started then, or without a start time its latest one
    Optional<String> find(String name, String number, String buildRepo, String started) {
        String folder = repo(buildRepo) + "/" + name;
        if (StringUtils.isNotBlank(started)) {
            String path = folder + "/" + number + "-" + millis(started) + ".json";
            return storage.isFile(path) ? Optional.of(path) : Optional.empty();
        }
        return storage.children(folder).stream()
                .filter(path -> startedMillis(path, number) != null)
                .max(Comparator.comparingLong(path -> startedMillis(path, number)));
    }

    BundleSourceBuild get(String name, String number, String buildRepo, String started, boolean includeDependencies) {
        String path = find(name, number, buildRepo, started)
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Build not found: %s/%s", name, number));
        JsonNode build = read(path);
        Map<String, List<String>> index = checksumIndex();
        List<BundleSourceBuildModule> modules = new ArrayList<>();
        List<BundleSourceBuildFile> artifacts = new ArrayList<>();
        List<BundleSourceBuildFile> dependencies = new ArrayList<>();
        for (JsonNode module : build.path("modules")) {
            List<BundleSourceBuildFile> moduleArtifacts = resolve(module.path("artifacts"), name, number, index);
            List<BundleSourceBuildFile> moduleDependencies = includeDependencies
                    ? resolve(module.path("dependencies"), name, number, index) : new ArrayList<>();
            modules.add(BundleSourceBuildModule.builder()
                    .id(module.path("id").asText(null))
                    .type(module.path("type").asText(null))
                    .artifacts(moduleArtifacts)
                    .dependencies(moduleDependencies)
                    .artifactsTotal(module.path("artifacts").size())
                    .dependenciesTotal(module.path("dependencies").size())
                    .build());
            artifacts.addAll(moduleArtifacts);
            dependencies.addAll(moduleDependencies);
        }
        return BundleSourceBuild.builder()
                .name(name)
                .number(number)
                .repo(repo(buildRepo))
                .timestamp(build.path("started").asText())
                .buildArtifacts(artifacts)
                .buildDependencies(dependencies)
                .modules(modules)
                .build();
    }

    Optional<String> getProperty(String key, String name, String number, String buildRepo, String started) {
        return find(name, number, buildRepo, started)
                .map(this::read)
                .map(build -> build.path("properties").path(key))
                .filter(JsonNode::isValueNode)
                .map(JsonNode::asText);
    }

    String getBuildInfoRepoPath(String name, String number, String started, String buildRepo) {
        return find(name, number, buildRepo, started)
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Build not found: %s/%s", name, number));
    }

    void attach(BundleInputBuild build, String repoKey, String bundleName, String bundleVersion) {
        String path = getBuildInfoRepoPath(build.getBuildName(), build.getBuildNumber(), build.getBuildStarted(),
                build.getBuildRepo());
        Set<String> bundles = new LinkedHashSet<>(storage.getProperties(path).getOrDefault(RELEASE_BUNDLE_PROPERTY, List.of()));
        bundles.add(String.join("/", repoKey, bundleName, bundleVersion));
        storage.setProperties(path, Map.of(RELEASE_BUNDLE_PROPERTY, bundles));
    }

    void detach(String repoKey, String bundleName, String bundleVersion) {
        String bundle = String.join("/", repoKey, bundleName, bundleVersion);
        storage.getRepositories().stream()
                .filter(repo -> PACKAGE_TYPE.equals(repo.packageType()))
                .flatMap(repo -> storage.files(repo.key()).stream())
                .forEach(path -> storage.removePropertyValue(path, RELEASE_BUNDLE_PROPERTY, bundle));
    }

    private List<BundleSourceBuildFile> resolve(JsonNode files, String name, String number,
                                                Map<String, List<String>> index) {
        List<BundleSourceBuildFile> resolved = new ArrayList<>();
        for (JsonNode file : files) {
            List<String> candidates = file.hasNonNull("sha256")
                    ? index.getOrDefault("sha256:" + file.get("sha256").asText(), List.of())
                    : index.getOrDefault("sha1:" + file.path("sha1").asText(), List.of());
            Optional<String> match = candidates.stream()
                    .filter(path -> isFromBuild(path, name, number))
                    .findFirst()
                    .or(() -> candidates.stream().filter(path -> relativePath(path).equals(file.path("path").asText())).findFirst())
                    .or(() -> candidates.stream().findFirst());
            resolved.add(BundleSourceBuildFile.builder()
                    .name(file.hasNonNull("name") ? file.get("name").asText() : file.path("id").asText())
                    .bundleSourceItem(match.map(sources::toSourceItem).orElse(null))
                    .build());
        }
        return resolved;
    }

    private boolean isFromBuild(String path, String name, String number) {
        Map<String, List<String>> properties = storage.getProperties(path);
        return properties.getOrDefault("build.name", List.of()).contains(name)
                && properties.getOrDefault("build.number", List.of()).contains(number);
    }

    // The stored files by "sha256:<checksum>" and "sha1:<checksum>", outside build-info and release-bundle repositories
    private Map<String, List<String>> checksumIndex() {
        Map<String, List<String>> index = new HashMap<>();
        storage.getRepositories().stream()
                .filter(repo -> !PACKAGE_TYPE.equals(repo.packageType()) && !"releasebundles".equals(repo.packageType()))
                .flatMap(repo -> storage.files(repo.key()).stream())
                .map(storage::getItem)
                .forEach(item -> {
                    index.computeIfAbsent("sha256:" + item.sha256(), key -> new ArrayList<>()).add(item.repoPath());
                    index.computeIfAbsent("sha1:" + item.sha1(), key -> new ArrayList<>()).add(item.repoPath());
                });
        return index;
    }

    private static Long startedMillis(String path, String number) {
        String digits = StringUtils.substringBetween(StringUtils.substringAfterLast(path, "/"), number + "-", ".json");
        boolean matches = StringUtils.substringAfterLast(path, "/").equals(number + "-" + digits + ".json");
        return matches && StringUtils.isNumeric(digits) && !digits.isEmpty() ? Long.valueOf(digits) : null;
    }

    private static long millis(String started) {
        try {
            return STARTED.parse(started, Instant::from).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid build start time: %s", started);
        }
    }

    private static String required(JsonNode build, String field) {
        String value = build.path(field).asText("");
        if (value.isBlank()) {
            throw BundleExceptionFactory.buildBadRequestException("The build-info has no %s", field);
        }
        return value;
    }

    private JsonNode parse(byte[] json) {
        try {
            JsonNode build = mapper.readTree(json);
            if (build == null || !build.isObject()) {
                throw BundleExceptionFactory.buildBadRequestException("The build-info is no JSON object");
            }
            return build;
        } catch (IOException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid build-info JSON: %s", e.getMessage());
        }
    }

    private JsonNode read(String path) {
        try (InputStream input = storage.open(path)) {
            return parse(input.readAllBytes());
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read build-info: %s", path);
        }
    }
}
