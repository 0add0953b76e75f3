// Stand-in for the host: the configuration of one of its repositories, kept as a small properties file.
// repoType: LOCAL, REMOTE, VIRTUAL or FEDERATED; projectKey: null for the default project; environments: the
// environments the repository is in (DEV when none is given); repositories and defaultDeploymentRepo: of a VIRTUAL one.
package org.artifactory.standin;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public record StandinRepoConfig(String key, String packageType, String repoType, String projectKey,
                                List<String> environments, List<String> repositories, String defaultDeploymentRepo) {

    public StandinRepoConfig {
        packageType = StringUtils.defaultIfBlank(packageType, "generic");
        repoType = StringUtils.defaultIfBlank(repoType, "LOCAL").toUpperCase();
        projectKey = StringUtils.trimToNull(projectKey);
        environments = environments == null || environments.isEmpty() ? List.of("DEV") : List.copyOf(environments);
        repositories = repositories == null ? List.of() : List.copyOf(repositories);
        defaultDeploymentRepo = StringUtils.trimToNull(defaultDeploymentRepo);
    }

    public StandinRepoConfig(String key, String packageType, String repoType) {
        this(key, packageType, repoType, null, null, null, null);
    }

    public boolean isVirtual() {
        return "VIRTUAL".equals(repoType);
    }

    public StandinRepoConfig withProject(String newProjectKey, List<String> newEnvironments) {
        return new StandinRepoConfig(key, packageType, repoType, newProjectKey, newEnvironments, repositories,
                defaultDeploymentRepo);
    }

    Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty("key", key);
        properties.setProperty("packageType", packageType);
        properties.setProperty("repoType", repoType);
        properties.setProperty("projectKey", StringUtils.defaultString(projectKey));
        properties.setProperty("environments", String.join(",", environments));
        properties.setProperty("repositories", String.join(",", repositories));
        properties.setProperty("defaultDeploymentRepo", StringUtils.defaultString(defaultDeploymentRepo));
        return properties;
    }

    static StandinRepoConfig fromProperties(Properties properties) {
        return new StandinRepoConfig(properties.getProperty("key"), properties.getProperty("packageType"),
                properties.getProperty("repoType"), properties.getProperty("projectKey"),
                list(properties.getProperty("environments", "")), list(properties.getProperty("repositories", "")),
                properties.getProperty("defaultDeploymentRepo"));
    }

    private static List<String> list(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }
}
