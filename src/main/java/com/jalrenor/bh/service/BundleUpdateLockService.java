/*
 * Wraps the bundle lock service for Release Bundle updates, keyed by bundle name. A lock failure
 * is turned into an update-lock error that tells the caller to retry later. The guard returned by
 * acquireLock is what releaseLock expects back.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.error.BundleUpdateLockException;
import com.jalrenor.bh.exception.BundleLockException;
import com.jalrenor.bh.service.lock.BundleLockService;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.common.concurrency.ConflictGuard;

@RequiredArgsConstructor
public class BundleUpdateLockService {

    private static final String UPDATE_BUNDLE_LOCK_ERROR_MSG = "Release Bundle is currently being updated. Please retry later. [bundle: %s]";

    private final BundleLockService bundleLockService;

    /**
     * The original BundleLockException is kept as the cause.
     */
    public @NonNull ConflictGuard acquireLock(String bundleName) {
        try {
            return bundleLockService.acquireLock(bundleName);
        } catch (BundleLockException e) {
            throw new BundleUpdateLockException(String.format(UPDATE_BUNDLE_LOCK_ERROR_MSG, bundleName), e);
        }
    }

    /**
     * The guard is passed through unchanged, even when it is null.
     */
    public void releaseLock(@Nullable ConflictGuard lock) {
        bundleLockService.releaseLock(lock);
    }
}
