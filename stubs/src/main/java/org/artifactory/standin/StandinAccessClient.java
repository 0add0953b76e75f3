// Stand-in for the host: its access service client. Projects and environments come from the settings
// ("projects", "project.<key>.name", "project.<key>.environments", "environments"); a repository's project and
// environments from its configuration; platform configurations are JSON files under <data folder>/platform-config;
// tokens are random reference tokens kept in memory until they expire.
package org.artifactory.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectResourcesEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.client.token.TokenClient;
import org.jfrog.access.client.token.TokenResponse;
import org.jfrog.access.common.ResourceType;

public class StandinAccessClient implements AccessClient {
    private static final String DEFAULT_PROJECT = "default";

    private final StandinSettings settings;
    private final StandinStorage storage;
    private final Path configDir;
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    StandinAccessClient(StandinSettings settings, StandinStorage storage) {
        this.settings = settings;
        this.storage = storage;
        this.configDir = settings.getDataDir().resolve("platform-config");
        StandinStorage.io(() -> Files.createDirectories(configDir));
    }

    // Whether the token was handed out by token().create(..) and has not expired
    public boolean isValidToken(String token) {
        Long expiry = token == null ? null : tokenExpiries.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    @Override
    public GrpcProjectClient cachedGrpcProject() {
        return projects;
    }

    @Override
    public GrpcPlatformConfigClient cachedGrpcPlatformConfigs() {
        return platformConfigs;
    }

    @Override
    public TokenClient token() {
        return request -> {
            String token = HexFormat.of().formatHex(randomBytes());
            tokenExpiries.put(token, System.currentTimeMillis() + request.getExpiresIn() * 1000);
            return (TokenResponse) () -> Optional.of(token);
        };
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }

    private boolean isProject(String projectKey) {
        return settings.getProjectKeys().contains(projectKey);
    }

    // The repositories of a project (of the default project: those assigned to none) with their environments
    private Map<String, ProjectResourceEntity> repositories(String projectKey) {
        String key = DEFAULT_PROJECT.equals(projectKey) ? null : StringUtils.trimToNull(projectKey);
        Map<String, ProjectResourceEntity> resources = new LinkedHashMap<>();
        storage.getRepositories().stream()
                .filter(repo -> Objects.equals(key, repo.projectKey()))
                .forEach(repo -> resources.put(repo.key(), ProjectResourceEntity.builder()
                        .resourceName(repo.key())
                        .environments(repo.environments())
                        .build()));
        return resources;
    }

    private List<String> repositoriesInEnvironment(String projectKey, String environment) {
        return repositories(projectKey).values().stream()
                .filter(resource -> resource.getEnvironments().contains(environment))
                .map(ProjectResourceEntity::getResourceName)
                .toList();
    }

    private final GrpcProjectClient projects = new GrpcProjectClient() {

        @Override
        public String getProjectForResource(String resourceName, ResourceType type) {
            return storage.findRepository(resourceName).map(StandinRepoConfig::projectKey).orElse(DEFAULT_PROJECT);
        }

        @Override
        public ProjectSlimEntity getProjectSlimEntity(String projectKey) {
            return isProject(projectKey)
                    ? ProjectSlimEntity.builder().projectKey(projectKey).name(settings.getProjectName(projectKey)).build()
                    : null;
        }

        @Override
        public List<ProjectEntity> getAllProjects() {
            return settings.getProjectKeys().stream()
                    .map(key -> ProjectEntity.builder()
                            .projectKey(key)
                            .name(settings.getProjectName(key))
                            .resources(Map.of("repo", ProjectResourcesEntity.builder().resources(repositories(key)).build()))
                            .build())
                    .toList();
        }

        @Override
        public List<String> getAllProjectKeys() {
            return settings.getProjectKeys();
        }

        @Override
        public String getProjectDisplayName(String projectKey) {
            return isProject(projectKey) ? settings.getProjectName(projectKey) : null;
        }

        @Override
        public void upsertProjectResource(String projectKey, ResourceType type, ProjectResourceEntity resource,
                                          boolean force) {
            if (!isProject(projectKey)) {
                throw new IllegalArgumentException("Project not found: " + projectKey);
            }
            StandinRepoConfig repo = storage.getRepository(resource.getResourceName());
            List<String> environments = resource.getEnvironments().isEmpty()
                    ? repo.environments() : List.copyOf(resource.getEnvironments());
            storage.updateRepository(repo.withProject(projectKey, environments));
        }

        @Override
        public Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey, ResourceType type,
                                                                                boolean ignoreCache) {
            return repositories(projectKey);
        }

        @Override
        public List<String> getGlobalResourcesForEnvironment(ResourceType type, String environment, boolean ignoreCache) {
            return repositoriesInEnvironment(DEFAULT_PROJECT, environment);
        }

        @Override
        public List<String> getResourcesForEnvironment(String projectKey, ResourceType type, String environment,
                                                       boolean ignoreCache) {
            return repositoriesInEnvironment(projectKey, environment);
        }

        @Override
        public List<String> getGlobalEnvironments() {
            return settings.getGlobalEnvironments();
        }

        @Override
        public Collection<String> getEnvironments(String projectKey) {
            return new LinkedHashSet<>(settings.getProjectEnvironments(projectKey));
        }

        @Override
        public void createEnvironment(String projectKey, String environment) {
            settings.addEnvironment(DEFAULT_PROJECT.equals(projectKey) ? null : projectKey, environment);
        }
    };

    private final GrpcPlatformConfigClient platformConfigs = new GrpcPlatformConfigClient() {

        @Override
        public synchronized <T> Optional<T> getConfig(String key, Class<T> type) {
            Path file = configFile(key);
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            return Optional.of(StandinStorage.io(() -> mapper.readValue(file.toFile(), type)));
        }

        @Override
        public <T> void updateConfig(String key, UnaryOperator<T> updater, Class<T> type, boolean force) {
            synchronized (this) {
                T updated = updater.apply(getConfig(key, type).orElse(null));
                StandinStorage.io(() -> {
                    mapper.writeValue(configFile(key).toFile(), updated);
                    return key;
                });
            }
        }

        private Path configFile(String key) {
            return configDir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8) + ".json");
        }
    };
}
