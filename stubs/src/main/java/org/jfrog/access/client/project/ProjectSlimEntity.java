// Stand-in for the maker's access client library type org.jfrog.access.client.project.ProjectSlimEntity.
package org.jfrog.access.client.project;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectSlimEntity {
    String projectKey;
    String name;
}
