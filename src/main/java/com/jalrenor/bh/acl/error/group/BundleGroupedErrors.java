package com.jalrenor.bh.acl.error.group;

import com.jalrenor.bh.acl.error.base.BundleException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the errors found across the sources of a request and throws them as one error: at once when fail-fast is
 * set, when the limit is reached, or when {@link #requireEmpty()} is called.
 */
public class BundleGroupedErrors {

    private final int limit;
    private final boolean failFast;
    private final List<BundleException> errors = new ArrayList<>();

    public BundleGroupedErrors(int limit, boolean failFast) {
        this.limit = limit;
        this.failFast = failFast;
    }

    public void add(BundleException error) {
        // Fail-fast throws the error itself, unwrapped, and keeps nothing.
        if (failFast) {
            throw error;
        }
        errors.add(error);
        // With limit 3 the third error throws. A limit of 0 or less throws on the first error.
        if (errors.size() >= limit) {
            throw toException();
        }
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public void requireEmpty() {
        if (!errors.isEmpty()) {
            throw toException();
        }
    }

    private BundleException toException() {
        // A single error is thrown as it is, keeping its type and cause.
        if (errors.size() == 1) {
            return errors.getFirst();
        }
        String publicMessage = errors.stream().map(BundleException::getPublicMessage).collect(Collectors.joining("; "));
        String internalMessage = errors.stream().map(BundleException::getInternalMessage).collect(Collectors.joining("; "));
        // The status comes from the first error only, and causes are dropped.
        return new BundleException(errors.getFirst().getStatusCode(), publicMessage, internalMessage, null);
    }
}
