/*
 * Takes per-key locks from a guard that the consumer bridge supplies once per category, waiting at
 * most a configured number of seconds. acquireLock returns the held guard, and the caller later
 * passes it to releaseLock. A timeout or an interrupt is raised as BundleLockException.
 */
package com.jalrenor.bh.service.lock;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.exception.BundleLockException;

import jakarta.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.common.concurrency.ConflictsGuard;

public class BundleLockServiceImpl implements BundleLockService {
    /**
     * The two-argument constructor uses this, so each acquire waits up to 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 30;
    private final ConflictsGuard<Object> conflictsGuard;
    private final int timeoutSecs;

    public BundleLockServiceImpl(BundleArtifactoryConsumerBridge bridgeToArtifactory, String category) {
        this(bridgeToArtifactory, category, DEFAULT_TIMEOUT_SECS);
    }

    public BundleLockServiceImpl(BundleArtifactoryConsumerBridge bridgeToArtifactory, String category, int timeoutSecs) {
        this.timeoutSecs = timeoutSecs;
        this.conflictsGuard = bridgeToArtifactory.getConflictsGuard(category);
    }

    @Override
    @NonNull
    public ConflictGuard acquireLock(@NonNull Object lockKey) {
        try {
            ConflictGuard lock = conflictsGuard.getLock(lockKey);
            // A false return means the wait ran out while the key was still held, so no lock is
            // returned.
            if (!lock.tryToLock(timeoutSecs, TimeUnit.SECONDS)) {
                throw new BundleLockException(String.format("Failed to acquire lock for key %s within %d seconds", lockKey, timeoutSecs));
            }
            return lock;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new BundleLockException("Failed to acquire lock for key " + lockKey, e);
        }
    }

    @Override
    public void releaseLock(@Nullable ConflictGuard lock) {
        // A null lock does nothing, so release can run in a finally block even when acquireLock
        // threw.
        if (lock != null) {
            lock.unlock();
        }
    }
}
