// Stand-in for the maker's access client library type org.jfrog.access.client.project.ProjectResourcesEntity.
package org.jfrog.access.client.project;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectResourcesEntity {
    // resource name -> resource
    Map<String, ProjectResourceEntity> resources;
}
