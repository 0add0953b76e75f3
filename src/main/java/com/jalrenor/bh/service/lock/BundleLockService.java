/*
 * Contract for taking a lock per key and handing it back afterwards.
 */
package com.jalrenor.bh.service.lock;

import org.jfrog.common.concurrency.ConflictGuard;

public interface BundleLockService {
    ConflictGuard acquireLock(Object key);

    void releaseLock(ConflictGuard lock);
}
