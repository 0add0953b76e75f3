/*
 * Resolves this service's version from the location of the jar holding this class and caches it.
 * The public getter resolves the code source URL path through extractBundleHandlerVersion, then
 * extractVersion tries a Maven-style version folder before a version suffix in the jar file name.
 * If that throws or yields nothing blank-free, a fixed snapshot string is used, so the getter
 * never returns null.
 */
package com.jalrenor.bh.util;

import jakarta.annotation.Nullable;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public class BundleHandlerVersionExtractor {
    /**
     * Captures the text between a hyphen and the ".jar" ending, e.g. "handler-3.12.1-rc.1.jar"
     * gives "3.12.1-rc.1".
     */
    private static final Pattern JAR_WITH_VERSION = Pattern.compile(
            "-(\\d+(?:\\.[0-9A-Za-z]+)*(?:-[0-9A-Za-z.]+)?)\\.jar$");
    /**
     * Must match the whole folder name, e.g. "3.12.1" in ".../3.12.1/handler.jar".
     */
    private static final Pattern MAVEN_FOLDER = Pattern.compile(
            "\\d+(?:\\.[0-9A-Za-z]+)*(?:-[0-9A-Za-z.]+)?");

    /**
     * Once set, including to the fallback, this value is returned on every later call without
     * another lookup.
     */
    static String cachedVersion;

    /**
     * Resolves the Bundle Handler service version based on the JAR location.
     */
    @NonNull
    public static String getBundleHandlerServiceVersion() {
        if (cachedVersion != null) {
            return cachedVersion;
        }

        try {
            cachedVersion = extractBundleHandlerVersion();
        } catch (Exception e) {
            log.warn("Failed to extract Bundle Handler version from jar path.", e);
        }

        // A null result or a caught exception both reach this fallback, which is cached like a
        // real version.
        if (StringUtils.isBlank(cachedVersion)) {
            log.info("Falling back to default Bundle Handler version.");
            cachedVersion = "3.x-SNAPSHOT";
        }

        return cachedVersion;
    }

    @Nullable
    private static String extractBundleHandlerVersion() {
        String version = null;
        final ProtectionDomain protectionDomain = BundleHandlerVersionExtractor.class.getProtectionDomain();
        if (protectionDomain != null) {
            final CodeSource codeSource = protectionDomain.getCodeSource();
            if (codeSource != null) {
                URL location = codeSource.getLocation();
                if (location != null) {
                    version = extractVersion(location.getPath());
                }
            }
        }
        return version;
    }

    /**
     * Extracts the Bundle Handler jar version string based on the jar location.
     */
    @Nullable
    public static String extractVersion(@NonNull String jarPath) {
        Path path = Paths.get(jarPath);

        // try maven folder parent structure version
        Path parent = path.getParent();
        if (parent != null && parent.getFileName() != null) {
            String maybeVersion = parent.getFileName().toString();
            // The folder wins over the file name, so "/lib/2.0/handler-3.1.jar" yields "2.0".
            if (MAVEN_FOLDER.matcher(maybeVersion).matches()) {
                return maybeVersion;
            }
        }

        // try platform jar file naming convention
        String fileName = path.getFileName().toString();
        Matcher m = JAR_WITH_VERSION.matcher(fileName);
        if (m.find()) {
            return m.group(1);
        }

        // Neither convention matched, so the getter falls back to its default.
        return null;
    }
}
