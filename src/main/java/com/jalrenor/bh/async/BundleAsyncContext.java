package com.jalrenor.bh.async;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Holds a snapshot of the thread markers of the current thread, so they can be carried over to another
 * (asynchronous) thread.
 * After we extract a set of these markers from a current thread, we can later propagate it to a different
 * thread by calling repopulateThreadMarkers(). This method repopulates all thread markers into that thread.
 * It is done to ensure that the new thread acts exactly as the thread it was captured from.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BundleAsyncContext {
    private final Set<String> threadMarkers;

    /**
     * Captures current thread markers into an async version
     */
    public static @NonNull BundleAsyncContext asyncCtx() {
        // Set.copyOf gives an immutable copy, so marks or unmarks made later on the capturing
        // thread do not change this context.
        Set<String> threadMarkers = BundleThreadMarker.getSnapshot();
        return new BundleAsyncContext(threadMarkers);
    }

    /**
     * Populates the current thread markers by calling BundleThreadMarker.mark() for each marker available in the BundleAsyncContext.threadMarkers()
     * This function should be called on a piece of code where we can safely clean up with a AutoCloseable
     */
    public @NonNull BundleAsyncContextClosable repopulateThreadMarkers() {
        for (final String marker : threadMarkers) {
            BundleThreadMarker.mark(marker);
        }
        // Close unmarks every captured marker, including one the target thread already carried
        // before repopulation, so that marker is gone after close.
        return new BundleAsyncContextClosable(threadMarkers);
    }

    @AllArgsConstructor
    public static class BundleAsyncContextClosable implements AutoCloseable {
        @NonNull
        private final Set<String> markersToClean;

        @Override
        public void close() {
            // When the last marker is removed, unmark drops the thread-local entry itself.
            for (final String marker : markersToClean) {
                BundleThreadMarker.unmark(marker);
            }
        }
    }
}
