/*
 * Keeps a per-thread set of string markers that code can set, test and clear. Child threads start
 * with a copy of the parent's set. The set is created lazily on first access and dropped from the
 * thread once it becomes empty or unmarkAll is called.
 */
package com.jalrenor.bh.util;

import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Marks a thread with a given marker, allowing for customized behavior based on specific
 * threads, such as service-originated calls.
 */
@UtilityClass
public class BundleThreadMarker {

    /**
     * Being inheritable, a thread created while markers are set starts with them already present.
     */
    private static final ThreadLocal<Set<String>> CONTEXT = new InheritableThreadLocal<Set<String>>() {
        @Override
        protected Set<String> childValue(Set<String> parentValue) {
            // A copy is handed to the child so that marking or unmarking in either thread never
            // changes the other's set; a parent with no set gives the child none.
            return parentValue == null ? null : new HashSet<>(parentValue);
        }
    };

    public static void mark(@NonNull String marker) {
        getMarkersHolder().add(marker);
    }

    public static void unmark(@NonNull String marker) {
        Set<String> markers = getMarkersHolder();
        markers.remove(marker);
        // Dropping the empty set removes the thread-local entry entirely; the next call through
        // getMarkersHolder recreates it.
        if (markers.isEmpty()) {
            CONTEXT.remove();
        }
    }

    public static void unmarkAll() {
        CONTEXT.remove();
    }

    /**
     * On a thread with no set this still creates and stores an empty one as a side effect of
     * getMarkersHolder.
     */
    public static boolean isMarked(@NonNull String marker) {
        return getMarkersHolder().contains(marker);
    }

    @NonNull
    private static Set<String> getMarkersHolder() {
        Set<String> holder = CONTEXT.get();
        if (holder == null) {
            holder = new HashSet<>();
            CONTEXT.set(holder);
        }
        return holder;
    }
}
