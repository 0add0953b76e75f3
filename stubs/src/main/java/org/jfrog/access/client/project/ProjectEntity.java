// Stand-in for the maker's access client library type org.jfrog.access.client.project.ProjectEntity.
package org.jfrog.access.client.project;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectEntity {
    String projectKey;
    String name;
    // resource type (e.g. "repo") -> resources of that type
    Map<String, ProjectResourcesEntity> resources;
}
