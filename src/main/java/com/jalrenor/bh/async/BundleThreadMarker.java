/*
 * Keeps a per-thread set of string markers in an inheritable thread-local. mark adds a marker,
 * unmark removes one and drops the thread-local once the set is empty, and getSnapshot returns an
 * unmodifiable copy. getAllMarkers creates the set lazily on first access, so even a read such as
 * isMarked leaves an empty set installed on the thread.
 */
package com.jalrenor.bh.async;

import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Tags the current thread with string markers. Markers are inherited by child threads.
 * To carry markers over to a scheduled task, use BundleAsyncContext during scheduling and repopulateThreadMarkers later.
 */
@UtilityClass
public class BundleThreadMarker {
    private static final ThreadLocal<Set<String>> CONTEXT = new InheritableThreadLocal<>() {
        @Override
        protected Set<String> childValue(final Set<String> parentValue) {
            // Each child thread gets its own copy of the parent's set, so marks made later in
            // either thread do not show up in the other.
            return parentValue == null ? null : new HashSet<>(parentValue);
        }
    };

    public static void mark(@NonNull final String marker) {
        getAllMarkers().add(marker);
    }

    public static void unmark(@NonNull final String marker) {
        final Set<String> markers = getAllMarkers();
        markers.remove(marker);
        if (markers.isEmpty()) {
            CONTEXT.remove();
        }
    }

    public static void unmarkAll() {
        CONTEXT.remove();
    }

    public static boolean isMarked(@NonNull final String marker) {
        return getAllMarkers().contains(marker);
    }

    public static @NonNull Set<String> getSnapshot() {
        return Set.copyOf(getAllMarkers());
    }

    static @NonNull Set<String> getAllMarkers() {
        Set<String> holder = CONTEXT.get();
        if (holder == null) {
            holder = new HashSet<>();
            CONTEXT.set(holder);
        }
        return holder;
    }
}
