// Stand-in for the host: the stand-in host's settings (a properties file with defaults), which also serve as the
// host's system configuration (SysConfig) that the module reads with its own defaults.
package org.artifactory.standin;

import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class StandinSettings implements SysConfig {
    public static final String DATA_DIR = "data.dir";
    public static final String PORT = "server.port";
    public static final String BASE_URL = "server.baseUrl";
    public static final String DB_URL = "db.url";
    public static final String DB_USER = "db.user";
    public static final String DB_PASSWORD = "db.password";
    public static final String USERS_FILE = "users.file";
    public static final String ENVIRONMENTS = "environments";
    public static final String PROJECTS = "projects";
    public static final String XRAY_ENABLED = "xray.enabled";
    public static final String XRAY_SCAN_SECONDS = "xray.scanSeconds";
    public static final String XRAY_SCAN_TIMEOUT_SECONDS = "xray.blockUnfinishedScansTimeoutSeconds";

    private final Properties properties = new Properties();

    public StandinSettings(Properties properties) {
        this.properties.putAll(properties);
    }

    // Reads the settings file; without a file every setting has its default
    public static StandinSettings load(Path file) throws IOException {
        Properties properties = new Properties();
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return new StandinSettings(properties);
    }

    public Path getDataDir() {
        return Path.of(get(DATA_DIR, "data")).toAbsolutePath().normalize();
    }

    public int getPort() {
        return getInt(PORT, 8046);
    }

    public String getBaseUrl() {
        return StringUtils.removeEnd(get(BASE_URL, "http://127.0.0.1:" + getPort()), "/");
    }

    public String getJdbcUrl() {
        return get(DB_URL, "jdbc:postgresql://127.0.0.1:5432/bh");
    }

    public String getJdbcUser() {
        return get(DB_USER, "bh");
    }

    public String getJdbcPassword() {
        return get(DB_PASSWORD, "bh");
    }

    // Empty: the users file shipped in the stand-in's resources
    public Optional<Path> getUsersFile() {
        return Optional.ofNullable(StringUtils.trimToNull(get(USERS_FILE, null))).map(Path::of);
    }

    public List<String> getGlobalEnvironments() {
        return list(get(ENVIRONMENTS, "DEV,PROD"));
    }

    public List<String> getProjectKeys() {
        return list(get(PROJECTS, ""));
    }

    public String getProjectName(String projectKey) {
        return get("project." + projectKey + ".name", projectKey);
    }

    public List<String> getProjectEnvironments(String projectKey) {
        return list(get("project." + projectKey + ".environments", ""));
    }

    // The Xray stand-in (StandinXray): on or off, and the seconds a scan takes after indexing
    public boolean isXrayEnabled() {
        return getBoolean(XRAY_ENABLED, false);
    }

    public int getXrayScanSeconds() {
        return getInt(XRAY_SCAN_SECONDS, 10);
    }

    // The host's Xray configuration: after how long a scan still in progress blocks a promotion
    public int getXrayBlockUnfinishedScansTimeoutSeconds() {
        return getInt(XRAY_SCAN_TIMEOUT_SECONDS, 600);
    }

    // Adds an environment: a project's (projectKey given) or a global one (null), for as long as the host runs
    public synchronized void addEnvironment(String projectKey, String environment) {
        List<String> environments = projectKey == null ? getGlobalEnvironments() : getProjectEnvironments(projectKey);
        if (!environments.contains(environment)) {
            String key = projectKey == null ? ENVIRONMENTS : "project." + projectKey + ".environments";
            properties.setProperty(key, String.join(",", environments) + (environments.isEmpty() ? "" : ",") + environment);
        }
    }

    @Override
    public String get(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static List<String> list(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }
}
