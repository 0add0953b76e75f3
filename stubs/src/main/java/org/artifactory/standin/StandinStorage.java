// Stand-in for the host: repositories and files on local disk under the data folder. A repository path is
// "repoKey/path/to/file". Layout: repositories/<repoKey>/... holds the content, config/repositories/<repoKey>.properties
// the repository configuration, meta/<repoPath>/.item.json each item's id, created time, size, checksums and properties.
package org.artifactory.standin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stores each repository's content as plain folders and files under the data folder. Each item's
 * metadata sits in its own JSON file, rather than in Artifactory's database and checksum-addressed
 * binary store. Every public read and write goes through normalize, and the writes are
 * synchronized on this instance.
 */
class StandinStorage {
    private static final String META_FILE = ".item.json";
    private static final Pattern REPO_KEY = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final Path contentRoot;
    private final Path metaRoot;
    private final Path configRoot;
    private final Path tmpRoot;
    private final LongSupplier ids;
    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    // An item: a file, a folder or a repository's root (the last two without size and checksums)
    record Item(long id, String repoPath, boolean folder, long created, long size, String sha256, String sha1,
                String md5, Map<String, List<String>> properties) {

        @JsonIgnore
        String getName() {
            return StringUtils.substringAfterLast("/" + repoPath, "/");
        }
    }

    StandinStorage(Path dataDir, LongSupplier ids) {
        this.contentRoot = dataDir.resolve("repositories");
        this.metaRoot = dataDir.resolve("meta");
        this.configRoot = dataDir.resolve("config").resolve("repositories");
        this.tmpRoot = dataDir.resolve("tmp");
        this.ids = ids;
        io(() -> {
            Files.createDirectories(contentRoot);
            Files.createDirectories(metaRoot);
            Files.createDirectories(configRoot);
            return Files.createDirectories(tmpRoot);
        });
    }

    // Repositories

    synchronized void createRepository(StandinRepoConfig config) {
        if (config.key() == null || !REPO_KEY.matcher(config.key()).matches()) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid repository key: %s", config.key());
        }
        if (findRepository(config.key()).isPresent()) {
            throw BundleExceptionFactory.buildConflictException("Repository already exists: %s", config.key());
        }
        writeConfig(config);
        io(() -> Files.createDirectories(contentRoot.resolve(config.key())));
    }

    synchronized void updateRepository(StandinRepoConfig config) {
        getRepository(config.key());
        writeConfig(config);
    }

    Optional<StandinRepoConfig> findRepository(String repoKey) {
        if (repoKey == null || !REPO_KEY.matcher(repoKey).matches()) {
            return Optional.empty();
        }
        Path file = configRoot.resolve(repoKey + ".properties");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        return Optional.of(io(() -> {
            try (Reader reader = Files.newBufferedReader(file)) {
                Properties properties = new Properties();
                properties.load(reader);
                return StandinRepoConfig.fromProperties(properties);
            }
        }));
    }

    StandinRepoConfig getRepository(String repoKey) {
        return findRepository(repoKey)
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Repository not found: %s", repoKey));
    }

    List<StandinRepoConfig> getRepositories() {
        return io(() -> {
            try (Stream<Path> files = Files.list(configRoot)) {
                return files.map(file -> file.getFileName().toString())
                        .filter(name -> name.endsWith(".properties"))
                        .map(name -> StringUtils.removeEnd(name, ".properties"))
                        .sorted()
                        .map(this::findRepository)
                        .flatMap(Optional::stream)
                        .toList();
            }
        });
    }

    synchronized void deleteRepository(String repoKey) {
        getRepository(repoKey);
        io(() -> {
            PathUtils.deleteFile(configRoot.resolve(repoKey + ".properties"));
            deleteIfExists(contentRoot.resolve(repoKey));
            return deleteIfExists(metaRoot.resolve(repoKey));
        });
    }

    // Items

    boolean exists(String repoPath) {
        String path = normalize(repoPath);
        return findRepository(repoKey(path)).isPresent() && Files.exists(contentRoot.resolve(path));
    }

    boolean isFile(String repoPath) {
        String path = normalize(repoPath);
        return findRepository(repoKey(path)).isPresent() && Files.isRegularFile(contentRoot.resolve(path));
    }

    synchronized Item getItem(String repoPath) {
        String path = normalize(repoPath);
        if (!exists(path)) {
            throw BundleExceptionFactory.buildNotFoundException("Item not found: %s", path);
        }
        Path metaFile = metaRoot.resolve(path).resolve(META_FILE);
        if (Files.isRegularFile(metaFile)) {
            return io(() -> mapper.readValue(metaFile.toFile(), Item.class));
        }
        Path content = contentRoot.resolve(path);
        Item item = Files.isDirectory(content)
                ? new Item(ids.getAsLong(), path, true, io(() -> Files.getLastModifiedTime(content)).toMillis(), 0,
                null, null, null, Map.of())
                : io(() -> {
                    try (InputStream input = Files.newInputStream(content)) {
                        return measure(path, input, OutputStream.nullOutputStream());
                    }
                });
        writeMeta(item);
        return item;
    }

    // Stores the content as a new file (replacing one that is there, with its properties)
    synchronized Item store(String repoPath, InputStream content) {
        String path = writablePath(repoPath);
        Path target = contentRoot.resolve(path);
        if (Files.isDirectory(target)) {
            throw BundleExceptionFactory.buildConflictException("A folder exists at: %s", path);
        }
        createParents(path);
        Path tmp = tmpRoot.resolve(UUID.randomUUID().toString());
        Item item = io(() -> {
            try (OutputStream output = Files.newOutputStream(tmp)) {
                return measure(path, content, output);
            }
        });
        io(() -> Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE));
        writeMeta(item);
        return item;
    }

    InputStream open(String repoPath) {
        String path = normalize(repoPath);
        if (!isFile(path)) {
            throw BundleExceptionFactory.buildNotFoundException("File not found: %s", path);
        }
        return io(() -> Files.newInputStream(contentRoot.resolve(path)));
    }

    // Copies a file with its checksums and properties; the copy is a new item
    synchronized Item copy(String sourceRepoPath, String targetRepoPath, boolean overwrite) {
        String source = normalize(sourceRepoPath);
        if (!isFile(source)) {
            throw BundleExceptionFactory.buildNotFoundException("File not found: %s", source);
        }
        String target = writablePath(targetRepoPath);
        Path targetFile = contentRoot.resolve(target);
        if (Files.isDirectory(targetFile) || (Files.exists(targetFile) && !overwrite)) {
            throw BundleExceptionFactory.buildConflictException("Copy target already exists: %s", target);
        }
        Item original = getItem(source);
        createParents(target);
        io(() -> Files.copy(contentRoot.resolve(source), targetFile, StandardCopyOption.REPLACE_EXISTING));
        Item copy = new Item(ids.getAsLong(), target, false, System.currentTimeMillis(), original.size(),
                original.sha256(), original.sha1(), original.md5(), original.properties());
        writeMeta(copy);
        return copy;
    }

    // Deletes a file, or a folder with all inside it
    synchronized void delete(String repoPath) {
        String path = normalize(repoPath);
        if (!path.contains("/")) {
            throw BundleExceptionFactory.buildBadRequestException("Not a path inside a repository: %s", path);
        }
        if (!exists(path)) {
            throw BundleExceptionFactory.buildNotFoundException("Item not found: %s", path);
        }
        io(() -> {
            deleteIfExists(contentRoot.resolve(path));
            return deleteIfExists(metaRoot.resolve(path));
        });
    }

    // The repository paths of the files and folders right inside a folder (none when it is no folder)
    List<String> children(String repoPath) {
        String path = normalize(repoPath);
        Path folder = contentRoot.resolve(path);
        if (findRepository(repoKey(path)).isEmpty() || !Files.isDirectory(folder)) {
            return List.of();
        }
        return io(() -> {
            try (Stream<Path> entries = Files.list(folder)) {
                return entries.map(entry -> path + "/" + entry.getFileName()).sorted().toList();
            }
        });
    }

    // The repository paths of all files in a folder and its sub folders (or of the file itself)
    List<String> files(String repoPath) {
        String path = normalize(repoPath);
        Path root = contentRoot.resolve(path);
        if (findRepository(repoKey(path)).isEmpty() || !Files.exists(root)) {
            return List.of();
        }
        return io(() -> {
            try (Stream<Path> entries = Files.walk(root)) {
                return entries.filter(Files::isRegularFile)
                        .map(file -> contentRoot.relativize(file).toString().replace('\\', '/'))
                        .sorted()
                        .toList();
            }
        });
    }

    Map<String, List<String>> getProperties(String repoPath) {
        return getItem(repoPath).properties();
    }

    // Sets the values of each given property key, keeping the item's other properties
    synchronized void setProperties(String repoPath, Map<String, ? extends Collection<String>> properties) {
        Item item = getItem(repoPath);
        Map<String, List<String>> merged = new LinkedHashMap<>(item.properties());
        properties.forEach((key, values) -> merged.put(key, List.copyOf(values)));
        writeMeta(withProperties(item, merged));
    }

    synchronized void removePropertyValue(String repoPath, String key, String value) {
        Item item = getItem(repoPath);
        List<String> values = new ArrayList<>(item.properties().getOrDefault(key, List.of()));
        if (values.remove(value)) {
            Map<String, List<String>> changed = new LinkedHashMap<>(item.properties());
            if (values.isEmpty()) {
                changed.remove(key);
            } else {
                changed.put(key, values);
            }
            writeMeta(withProperties(item, changed));
        }
    }

    static String normalize(String repoPath) {
        String path = StringUtils.strip(repoPath, "/");
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment) || META_FILE.equals(segment)) {
                throw BundleExceptionFactory.buildBadRequestException("Invalid repository path: %s", repoPath);
            }
        }
        return path;
    }

    static String repoKey(String repoPath) {
        return StringUtils.substringBefore(repoPath, "/");
    }

    // The path inside the repository ("" for the repository itself)
    static String relativePath(String repoPath) {
        return repoPath.contains("/") ? StringUtils.substringAfter(repoPath, "/") : "";
    }

    private String writablePath(String repoPath) {
        String path = normalize(repoPath);
        // Artifactory can route a deploy to a virtual repository into that repository's configured
        // default deployment repository. This stub always rejects writes aimed at a virtual
        // repository.
        if (getRepository(repoKey(path)).isVirtual()) {
            throw BundleExceptionFactory.buildBadRequestException("Cannot store in the virtual repository of: %s", path);
        }
        if (!path.contains("/")) {
            throw BundleExceptionFactory.buildBadRequestException("Not a file path inside a repository: %s", path);
        }
        return path;
    }

    private void createParents(String path) {
        try {
            Files.createDirectories(contentRoot.resolve(path).getParent());
        } catch (FileAlreadyExistsException e) {
            throw BundleExceptionFactory.buildConflictException(e, "A file stands where a folder of %s belongs", path);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Storage failure: %s", e.getMessage());
        }
    }

    private Item measure(String path, InputStream content, OutputStream output) throws IOException {
        MessageDigest sha256 = digest("SHA-256");
        MessageDigest sha1 = digest("SHA-1");
        MessageDigest md5 = digest("MD5");
        long size;
        try (InputStream input = new DigestInputStream(new DigestInputStream(new DigestInputStream(content, sha256),
                sha1), md5)) {
            size = input.transferTo(output);
        }
        return new Item(ids.getAsLong(), path, false, System.currentTimeMillis(), size,
                Hex.encodeHexString(sha256.digest()), Hex.encodeHexString(sha1.digest()),
                Hex.encodeHexString(md5.digest()), Map.of());
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Item withProperties(Item item, Map<String, List<String>> properties) {
        return new Item(item.id(), item.repoPath(), item.folder(), item.created(), item.size(), item.sha256(),
                item.sha1(), item.md5(), properties);
    }

    private void writeMeta(Item item) {
        Path metaFile = metaRoot.resolve(item.repoPath()).resolve(META_FILE);
        io(() -> {
            Files.createDirectories(metaFile.getParent());
            mapper.writeValue(metaFile.toFile(), item);
            return metaFile;
        });
    }

    private void writeConfig(StandinRepoConfig config) {
        io(() -> {
            try (Writer writer = Files.newBufferedWriter(configRoot.resolve(config.key() + ".properties"))) {
                config.toProperties().store(writer, "Stand-in host repository " + config.key());
            }
            return config;
        });
    }

    private static Path deleteIfExists(Path path) throws IOException {
        if (Files.exists(path)) {
            PathUtils.delete(path);
        }
        return path;
    }

    interface IoSupplier<T> {
        T get() throws IOException;
    }

    static <T> T io(IoSupplier<T> action) {
        try {
            return action.get();
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Storage failure: %s", e.getMessage());
        }
    }
}
