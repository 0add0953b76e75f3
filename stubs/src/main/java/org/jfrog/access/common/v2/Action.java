// Stand-in for the maker's access library type org.jfrog.access.common.v2.Action.
package org.jfrog.access.common.v2;

public enum Action {
    READ,
    WRITE,
    DELETE,
    EXECUTE,
    ANNOTATE
}
