// Stand-in for the host: finding the source items of a release bundle in its storage, by repository paths, by
// AQL (items.find({...}) on "repo", "path" and "name" with plain values, "$eq" and "$match" (wildcards * and ?),
// combined with "$and" / "$or"; files only) and by package version. Packages are read from the Maven layout
// (group/as/path/artifactId/version/artifactId-version[-classifier].ext) of "maven" repositories: the package name
// is "groupId:artifactId", its id "gav://groupId:artifactId", the version's lead artifact its .pom file.
package org.artifactory.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageInfo;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageMetadata;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import static org.artifactory.standin.StandinStorage.relativePath;
import static org.artifactory.standin.StandinStorage.repoKey;

class StandinSources {
    private static final String MAVEN = "maven";
    private static final String AQL_FIND = "items.find(";

    private final StandinStorage storage;
    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private record AqlItem(String repo, String path, String name) {
    }

    private record Gav(String groupId, String artifactId, String version, String versionFolder, String fileName) {
    }

    StandinSources(StandinStorage storage) {
        this.storage = storage;
    }

    BundleSourceItem toSourceItem(String repoPath) {
        StandinStorage.Item item = storage.getItem(repoPath);
        StandinRepoConfig repo = storage.getRepository(repoKey(item.repoPath()));
        return BundleSourceItem.builder()
                .repoPath(item.repoPath())
                .checksum(item.sha256())
                .size(item.size())
                .sourceRepositoryKey(repo.key())
                .packageType(repo.packageType())
                .properties(item.properties().entrySet().stream()
                        .map(property -> BundleItemProperty.builder().key(property.getKey()).values(property.getValue()).build())
                        .toList())
                .build();
    }

    Set<BundleSourceItem> byFiles(Set<String> repoPaths) {
        Set<BundleSourceItem> items = new HashSet<>();
        for (String repoPath : repoPaths) {
            if (!storage.isFile(repoPath)) {
                throw BundleExceptionFactory.buildNotFoundException("Source artifact not found: %s", repoPath);
            }
            items.add(toSourceItem(repoPath));
        }
        return items;
    }

    Set<BundleSourceItem> byAql(String aql) {
        Predicate<AqlItem> criteria = parseAql(aql);
        Set<BundleSourceItem> items = new HashSet<>();
        for (StandinRepoConfig repo : storage.getRepositories()) {
            for (String file : storage.files(repo.key())) {
                String path = relativePath(file);
                AqlItem item = new AqlItem(repo.key(), path.contains("/") ? StringUtils.substringBeforeLast(path, "/") : ".",
                        StringUtils.substringAfterLast("/" + path, "/"));
                if (criteria.test(item)) {
                    items.add(toSourceItem(file));
                }
            }
        }
        return items;
    }

    Set<BundleSourceItem> byPackage(String packageName, String packageVersion, String packageType, String repoKey) {
        if (!MAVEN.equals(packageType)) {
            throw BundleExceptionFactory.buildBadRequestException(
                    "Package type not supported by the stand-in host: %s (supported: maven)", packageType);
        }
        if (!MAVEN.equals(storage.getRepository(repoKey).packageType())) {
            return Set.of();
        }
        String[] groupAndArtifact = StringUtils.defaultString(packageName).split(":");
        if (groupAndArtifact.length != 2) {
            throw BundleExceptionFactory.buildBadRequestException("A Maven package name is groupId:artifactId: %s", packageName);
        }
        String versionFolder = String.join("/", repoKey, groupAndArtifact[0].replace('.', '/'), groupAndArtifact[1],
                packageVersion);
        return versionArtifacts(versionFolder).stream()
                .map(repoPath -> toSourceItem(repoPath).toBuilder()
                        .packageName(packageName)
                        .packageVersion(packageVersion)
                        .build())
                .collect(Collectors.toSet());
    }

    boolean isLeadArtifact(String repoPath) {
        return maven(repoPath)
                .filter(gav -> gav.fileName().equals(gav.artifactId() + "-" + gav.version() + ".pom"))
                .isPresent() && storage.isFile(repoPath);
    }

    Optional<BundlePackageMetadata> getPackageMetadata(String repoPath) {
        return maven(repoPath)
                .filter(gav -> storage.isFile(repoPath))
                .map(gav -> new BundlePackageMetadata(
                        new BundlePackageInfo(gav.groupId() + ":" + gav.artifactId(), gav.version()),
                        versionArtifacts(gav.versionFolder())));
    }

    Optional<String> getPackageId(String repoPath) {
        return maven(repoPath).map(gav -> "gav://" + gav.groupId() + ":" + gav.artifactId());
    }

    // The files of a Maven version folder that follow the layout
    private List<String> versionArtifacts(String versionFolder) {
        return storage.children(versionFolder).stream()
                .filter(storage::isFile)
                .filter(repoPath -> maven(repoPath).isPresent())
                .toList();
    }

    private Optional<Gav> maven(String repoPath) {
        String path = StandinStorage.normalize(repoPath);
        if (!storage.findRepository(repoKey(path)).map(repo -> MAVEN.equals(repo.packageType())).orElse(false)) {
            return Optional.empty();
        }
        String[] segments = relativePath(path).split("/");
        int count = segments.length;
        if (count < 4 || !segments[count - 1].startsWith(segments[count - 3] + "-" + segments[count - 2])) {
            return Optional.empty();
        }
        return Optional.of(new Gav(String.join(".", Arrays.copyOf(segments, count - 3)), segments[count - 3],
                segments[count - 2], StringUtils.substringBeforeLast(path, "/"), segments[count - 1]));
    }

    // AQL

    private Predicate<AqlItem> parseAql(String aql) {
        String text = StringUtils.strip(aql);
        // Artifactory's AQL accepts modifiers chained after find, such as .include(), .sort() or
        // .limit(). This stub needs the text to end right after find(...), so any such query is
        // rejected as a bad request.
        if (text == null || !text.startsWith(AQL_FIND) || !text.endsWith(")")) {
            throw BundleExceptionFactory.buildBadRequestException("Unsupported AQL, only items.find({...}) is: %s", aql);
        }
        try {
            return criteria(mapper.readTree(text.substring(AQL_FIND.length(), text.length() - 1)));
        } catch (JsonProcessingException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Unsupported AQL, only items.find({...}) is: %s", aql);
        }
    }

    private Predicate<AqlItem> criteria(JsonNode node) {
        if (!node.isObject()) {
            throw BundleExceptionFactory.buildBadRequestException("Unsupported AQL criteria: %s", node);
        }
        List<Predicate<AqlItem>> all = new ArrayList<>();
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            all.add(field(field.getKey(), field.getValue()));
        }
        return item -> all.stream().allMatch(criterion -> criterion.test(item));
    }

    private Predicate<AqlItem> field(String key, JsonNode value) {
        return switch (key) {
            case "$and", "$or" -> {
                if (!value.isArray()) {
                    throw BundleExceptionFactory.buildBadRequestException("AQL %s takes an array: %s", key, value);
                }
                List<Predicate<AqlItem>> parts = StreamSupport.stream(value.spliterator(), false).map(this::criteria).toList();
                yield "$and".equals(key)
                        ? item -> parts.stream().allMatch(part -> part.test(item))
                        : item -> parts.stream().anyMatch(part -> part.test(item));
            }
            case "repo" -> condition(AqlItem::repo, value);
            case "path" -> condition(AqlItem::path, value);
            case "name" -> condition(AqlItem::name, value);
            // Artifactory's AQL also filters on other item fields, such as size, created or type.
            // This stub rejects every key except these five with a bad request.
            default -> throw BundleExceptionFactory.buildBadRequestException(
                    "Unsupported AQL field: %s (supported: repo, path, name, $and, $or)", key);
        };
    }

    private Predicate<AqlItem> condition(Function<AqlItem, String> field, JsonNode value) {
        if (value.isValueNode()) {
            return item -> value.asText().equals(field.apply(item));
        }
        if (!value.isObject()) {
            throw BundleExceptionFactory.buildBadRequestException("Unsupported AQL value: %s", value);
        }
        List<Predicate<String>> all = new ArrayList<>();
        for (Map.Entry<String, JsonNode> operator : value.properties()) {
            String operand = operator.getValue().asText();
            all.add(switch (operator.getKey()) {
                case "$eq" -> operand::equals;
                case "$match" -> wildcard(operand).asMatchPredicate();
                // Artifactory's AQL also has comparison operators such as $ne, $nmatch, $gt and
                // $lt. Here only $eq and $match are accepted, and any other operator is a bad
                // request.
                default -> throw BundleExceptionFactory.buildBadRequestException(
                        "Unsupported AQL operator: %s (supported: $eq, $match)", operator.getKey());
            });
        }
        return item -> all.stream().allMatch(test -> test.test(field.apply(item)));
    }

    private static Pattern wildcard(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
