/*
 * Turns the implementer's creation time, given in epoch milliseconds, into an ISO date-time string
 * through BundleDateTimeUtils.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.util.BundleDateTimeUtils;

import lombok.NonNull;

public interface FormatCreatedDateTime {
    @NonNull
    Long getCreatedMillis();
    @NonNull
    default String formatCreatedDateTime() {
        return BundleDateTimeUtils.formatIsoDateTime(getCreatedMillis());
    }
}
