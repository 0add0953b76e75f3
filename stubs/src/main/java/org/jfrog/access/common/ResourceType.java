// Stand-in for the maker's access library type org.jfrog.access.common.ResourceType.
package org.jfrog.access.common;

public enum ResourceType {
    REPO
}
