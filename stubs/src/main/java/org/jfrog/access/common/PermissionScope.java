// Stand-in for the maker's access library type org.jfrog.access.common.PermissionScope: a scope that a token may carry.
package org.jfrog.access.common;

import lombok.Value;

import org.jfrog.access.common.v2.Action;

@Value
public class PermissionScope {
    PermissionScopeResourceType resourceType;
    String resource;
    String subResource;
    Action action;
    // null: no project
    String projectKey;

    public static PermissionScope create(PermissionScopeResourceType resourceType, String resource, String subResource,
                                         Action action) {
        return new PermissionScope(resourceType, resource, subResource, action, null);
    }

    public static PermissionScope create(PermissionScopeResourceType resourceType, String resource, String subResource,
                                         Action action, String projectKey) {
        return new PermissionScope(resourceType, resource, subResource, action, projectKey);
    }
}
