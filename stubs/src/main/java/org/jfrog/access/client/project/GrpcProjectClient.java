// Stand-in for the maker's access client library type org.jfrog.access.client.project.GrpcProjectClient; the host implements it.
package org.jfrog.access.client.project;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfrog.access.common.ResourceType;

public interface GrpcProjectClient {

    String getProjectForResource(String resourceName, ResourceType type);

    ProjectSlimEntity getProjectSlimEntity(String projectKey);

    List<ProjectEntity> getAllProjects();

    List<String> getAllProjectKeys();

    String getProjectDisplayName(String projectKey);

    void upsertProjectResource(String projectKey, ResourceType type, ProjectResourceEntity resource, boolean force);

    Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey, ResourceType type, boolean ignoreCache);

    List<String> getGlobalResourcesForEnvironment(ResourceType type, String environment, boolean ignoreCache);

    List<String> getResourcesForEnvironment(String projectKey, ResourceType type, String environment, boolean ignoreCache);

    List<String> getGlobalEnvironments();

    Collection<String> getEnvironments(String projectKey);

    void createEnvironment(String projectKey, String environment);
}
