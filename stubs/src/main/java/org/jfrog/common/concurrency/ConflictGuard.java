package org.jfrog.common.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// Stand-in for the maker's ConflictGuard: the lock of one key, taken with a timeout and released by its holder.
public class ConflictGuard {
    private final ReentrantLock lock = new ReentrantLock();

    public boolean tryToLock(long timeout, TimeUnit unit) throws InterruptedException {
        return lock.tryLock(timeout, unit);
    }

    public void unlock() {
        lock.unlock();
    }
}
