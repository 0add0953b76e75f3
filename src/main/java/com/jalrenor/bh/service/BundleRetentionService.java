/*
 * Assembles one page of retention records for a Release Bundle by asking the record service for
 * the records with their promotions and, in a separate query, for the total count. It copies the
 * bundle name, limit and offset from the context into the response, so callers can page through
 * the results.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetContext;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetRequest;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleRetentionRecordsResponse;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleVersionRetentionRecord;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleRetentionService {
    private final BundleRecordService bundleRecordService;

    public @NonNull BundleRetentionRecordsResponse getBundleRetentionRecords(@NonNull BundleRetentionGetContext ctx, @NonNull BundleRetentionGetRequest req) {
        List<BundleVersionRetentionRecord> records = bundleRecordService.getBundleRecordsRetentionWithPromotions(ctx, req);
        // The total comes from its own count query with the same context and request, not from the
        // size of this page, so it can be larger than the number of records returned.
        return BundleRetentionRecordsResponse.builder()
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundles(records)
                .total(bundleRecordService.getBundleRecordsRetentionCount(ctx, req))
                .limit(ctx.getLimit())
                .offset(ctx.getOffset())
                .build();
    }
}
