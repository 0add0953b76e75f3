// Stand-in for the maker's access library type org.jfrog.access.common.PermissionScopeResourceType.
package org.jfrog.access.common;

public enum PermissionScopeResourceType {
    ARTIFACT,
    BUILD,
    RELEASE_BUNDLE,
    INTERNAL,
    APPLICATION,
    APPLICATION_VERSION
}
