/*
 * Immutable holder for one total size in bytes, stored as a long.
 */
package com.jalrenor.bh.dao.record;

import lombok.Value;

@Value
public class BundlePackagesSummaryRecord {
    long totalBytes;
}
