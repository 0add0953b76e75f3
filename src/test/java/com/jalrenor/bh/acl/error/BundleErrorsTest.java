/*
 * Pins down how a BundleException reports bad input, and how BundleGroupedErrors either throws at
 * once in fail-fast mode or gathers errors into one exception. That exception is thrown by
 * requireEmpty or when the limit is reached.
 */
package com.jalrenor.bh.acl.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.util.BundleDateUtils;

import org.junit.jupiter.api.Test;

class BundleErrorsTest {

    @Test
    void invalidInputIsABadRequestWithItsMessage() {
        BundleException e = assertThrows(BundleException.class, () -> BundleDateUtils.dateToEpochSecond("yesterday", false));
        assertEquals(400, e.getStatusCode());
        assertEquals("Invalid date format: yesterday", e.getPublicMessage());
    }

    @Test
    void failFastThrowsTheFirstErrorAsItIs() {
        var errors = new BundleGroupedErrors(10, true);
        var notFound = BundleExceptionFactory.buildNotFoundException("Input source not found: %s", "a:1");
        // Fail-fast rethrows the very instance that was added, not a wrapper, which is why
        // assertSame holds.
        assertSame(notFound, assertThrows(BundleNotFoundException.class, () -> errors.add(notFound)));
    }

    @Test
    void groupedErrorsAreThrownTogetherAtTheEndOrAtTheLimit() {
        var errors = new BundleGroupedErrors(3, false);
        errors.add(BundleExceptionFactory.buildForbiddenException("No read permission: %s", "repo/a"));
        errors.add(BundleExceptionFactory.buildNotFoundException("Input source not found: %s", "b:2"));
        BundleException e = assertThrows(BundleException.class, errors::requireEmpty);
        // The grouped exception takes the status of its first error (403 from the forbidden one,
        // not 404) and joins all messages with "; ".
        assertEquals(403, e.getStatusCode());
        assertEquals("No read permission: repo/a; Input source not found: b:2", e.getPublicMessage());

        // With limit 3, the third add reaches the limit and throws all three messages, so
        // requireEmpty did not clear the two earlier errors.
        e = assertThrows(BundleException.class, () -> errors.add(BundleExceptionFactory.buildBadRequestException("third")));
        assertEquals("No read permission: repo/a; Input source not found: b:2; third", e.getPublicMessage());
    }
}
