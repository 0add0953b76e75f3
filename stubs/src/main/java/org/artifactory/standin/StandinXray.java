// Stand-in for Xray, the separate scanning server whose client the host hands the module (XrayClient, its
// ReleaseBundlesV2 and XrayHeartbeat), used when the setting xray.enabled is on. It scans nothing, so it never answers
// BLOCKED. It is always alive; index(request) records the version (repository, name, version, sha256) as indexed now
// and a delete event removes it; status(request) answers from what was recorded: NOT_INDEXED for a version never
// indexed (or indexed with another sha256), IN_PROGRESS until the scan time (xray.scanSeconds) has passed since
// indexing, then ALLOWED. What was indexed is kept in <data folder>/xray-index.properties.
package org.artifactory.standin;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.xray.client.ReleaseBundlesV2;
import org.jfrog.xray.client.XrayClient;
import org.jfrog.xray.client.heartbeat.XrayHeartbeat;
import org.jfrog.xray.client.models.event.ChecksumData;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;

@Slf4j
public class StandinXray implements XrayClient, ReleaseBundlesV2 {
    // A version that the module's feature checks (BundleFeatureSupportUtils) accept for every feature
    public static final String VERSION = "3.120.0";
    private static final Set<String> DELETE_EVENTS = Set.of("deleted", "application-version-deleted");

    private final Path file;
    private final long scanMillis;
    // repository/name/version -> "<sha256> <indexed at, epoch millis>"
    private final Properties indexed = new Properties();

    public StandinXray(Path file, int scanSeconds) {
        this.file = file;
        this.scanMillis = scanSeconds * 1000L;
        if (Files.isRegularFile(file)) {
            StandinStorage.io(() -> {
                try (Reader reader = Files.newBufferedReader(file)) {
                    indexed.load(reader);
                }
                return null;
            });
        }
    }

    @Override
    public XrayHeartbeat heartbeat() {
        return () -> true;
    }

    @Override
    public ReleaseBundlesV2 releaseBundlesV2() {
        return this;
    }

    @Override
    public synchronized ReleaseBundleV2IndexResponse index(ReleaseBundleV2IndexRequest request) {
        String key = key(request.getReleaseBundleV2Repo(), request.getReleaseBundleV2Name(),
                request.getReleaseBundleV2Version());
        if (DELETE_EVENTS.contains(request.getEventType())) {
            indexed.remove(key);
        } else {
            indexed.setProperty(key, sha256(request.getChecksums()) + " " + System.currentTimeMillis());
        }
        StandinStorage.io(() -> {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                indexed.store(writer, "Stand-in Xray: indexed release bundle versions");
            }
            return null;
        });
        log.info("Stand-in Xray: {} event for {}", request.getEventType(), key);
        return new ReleaseBundleV2IndexResponse(true, request.getEventType() + " " + key);
    }

    @Override
    public synchronized ReleaseBundleV2StatusResponse status(ReleaseBundleV2StatusRequest request) {
        String entry = indexed.getProperty(key(request.getRepoKey(), request.getName(), request.getVersion()), "");
        String status;
        if (!entry.startsWith(sha256(request.getChecksums()) + " ")) {
            status = "NOT_INDEXED";
        } else if (System.currentTimeMillis() < Long.parseLong(StringUtils.substringAfter(entry, " ")) + scanMillis) {
            status = "IN_PROGRESS";
        } else {
            status = "ALLOWED";
        }
        return ReleaseBundleV2StatusResponse.builder().status(status).build();
    }

    private static String key(String repoKey, String name, String version) {
        return repoKey + "/" + name + "/" + version;
    }

    private static String sha256(ChecksumData checksums) {
        return checksums == null ? "" : Objects.toString(checksums.getSha256(), "");
    }
}
