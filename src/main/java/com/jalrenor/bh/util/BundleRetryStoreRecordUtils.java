/*
 * Runs a storage task, and when it fails on a unique constraint, nudges the context's creation
 * time by a random offset and runs it again, for up to ten attempts. The task and the shift helper
 * share the context object. Its createdMillis is changed in place and stays changed after the call
 * returns.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class BundleRetryStoreRecordUtils {

    public static final int MAX_KEY_DUPLICATION_RETRIES = 10;

    public static <T> T executeActionWithRetryWithDifferentCreationTime(BundleVersionBaseContext ctx, String environment,
                                                                        Callable<T> task) {
        BundleException keyDupEx = null;
        // round advances only on unique-constraint failures, and every other outcome returns or
        // throws. So the loop ends either on success or after ten duplicate-key failures, which
        // also guarantees keyDupEx is set below.
        for (int round = 1; round <= MAX_KEY_DUPLICATION_RETRIES;) {
            try {
                return task.call();
            } catch (BundleException e) {
                if (BundleDaoUtils.isUniqueConstraintException(e)) {
                    // Unique constraint failure, changing creation time by a few hundreds of millis might help
                    keyDupEx = changeCreatedMillis(ctx, e, round++);
                } else {
                    throw e;
                }
            } catch (Exception e) {
                // Anything that is not a BundleException, including checked exceptions from the
                // Callable, is wrapped as an internal server error.
                throw BundleExceptionFactory.buildInternalServerException(e, e.getMessage());
            }
        }

        // Ran out of retries
        throw getInternalServerException(ctx, environment, keyDupEx);
    }

    @NonNull
    private static BundleException changeCreatedMillis(@NonNull BundleVersionBaseContext ctx,
                                                       @NonNull BundleException e, int round) {
        // Offsets range from -500 to 499 ms and add up across rounds: for example, 1000 shifted by
        // +200 and then by -350 ends at 850.
        long aLittleBeforeOrAfter = ThreadLocalRandom.current().nextLong(-500, 500);
        log.debug("Key duplication failure {}/{} when attempting to store records with createdMillis {}, " +
                        "trying to add {} to createdMillis",
                round, MAX_KEY_DUPLICATION_RETRIES, ctx.getCreatedMillis(), aLittleBeforeOrAfter, e);
        ctx.setCreatedMillis(ctx.getCreatedMillis() + aLittleBeforeOrAfter);

        // Returned so the caller keeps the latest duplicate-key failure as the cause of the final
        // error.
        return e;
    }

    @NonNull
    private static BundleInternalServerException getInternalServerException(@NonNull BundleVersionBaseContext ctx,
                                                                            @NonNull String environment, @NonNull BundleException keyDupEx) {
        return BundleExceptionFactory.buildInternalServerException(keyDupEx, "Ran out of %d retries to create/update a records, repository: %s, name: %s, version: %s, environment: %s",
                MAX_KEY_DUPLICATION_RETRIES, ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), environment);
    }

}
