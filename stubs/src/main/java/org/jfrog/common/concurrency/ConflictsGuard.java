package org.jfrog.common.concurrency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the maker's ConflictsGuard: hands out one lock per key (within this process).
public class ConflictsGuard<K> {
    private final Map<K, ConflictGuard> locks = new ConcurrentHashMap<>();

    public ConflictGuard getLock(K key) {
        return locks.computeIfAbsent(key, k -> new ConflictGuard());
    }
}
