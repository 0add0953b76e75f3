/*
 * Immutable row of a release bundle in the previous data structure, built with the Lombok builder
 * and usable as a ToBundleVersionRecordContext; its status uses the old BundleStatusV1 values,
 * which toEventStatus maps to EventStatus.
 */
package com.jalrenor.bh.migration.model.record;

import com.jalrenor.bh.context.converter.ToBundleVersionRecordContext;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BundleRecordV1 implements ToBundleVersionRecordContext {
    long bundleId;
    String bundleRepo;
    String bundleName;
    String bundleVersion;
    String serviceId;
    BundleStatusV1 status;
    BundleXrayTriggeringStatus xrayTriggeringStatus;
    String createdBy;
    long createdAt;
    BundleSchema schema;
}
