package com.jalrenor.bh.migration.model;

import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BundleRecordDeprecated {
    long bundleId;
    String bundleRepo;
    String bundleName;
    String bundleVersion;
    String serviceId;
    BundleStatusDeprecated status;
    BundleXrayTriggeringStatus xrayTriggeringStatus;
    String createdBy;
    long createdAt;
    BundleSchema schema;
}
