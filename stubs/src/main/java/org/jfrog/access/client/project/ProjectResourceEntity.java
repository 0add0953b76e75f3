// Stand-in for the maker's access client library type org.jfrog.access.client.project.ProjectResourceEntity.
package org.jfrog.access.client.project;

import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class ProjectResourceEntity {
    String resourceName;
    @Singular
    Set<String> environments;
}
