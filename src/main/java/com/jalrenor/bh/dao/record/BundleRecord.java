package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.context.converter.ToBundleVersionRecordContext;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.model.enums.status.EventStatus;

import lombok.Builder;
import lombok.Value;

/**
 * This class holds one bundle record.
 *
 * Implements ToBundleVersionRecordContext, so it can be converted to a bundle version record context.
 */
@Builder
@Value
public class BundleRecord implements ToBundleVersionRecordContext {

    /**
     * Bundle record bundleId
     */
    long bundleId;

    /**
     * Bundle record repoKey
     */
    String bundleRepo;

    /**
     * Bundle record bundleName
     */
    String bundleName;

    /**
     * Bundle record bundleVersion
     */
    String bundleVersion;

    /**
     * Bundle record serviceId
     */
    String serviceId;

    /**
     * Bundle record signingKeyName
     */
    String signingKeyName;

    /**
     * Bundle record status
     */
    EventStatus status;

    /**
     * Bundle record createdBy
     */
    String createdBy;

    /**
     * Bundle record createdAt
     */
    long createdAt;

    /**
     * Bundle schema type record
     */
    BundleSchema schema;

    /**
     * Bundle origin type record
     */
    BundleOrigin origin;

    /**
     * Bundle record sources, formatted as a Json string
     */
    String sourcesJson;

    /**
     * Bundle record tag
     */
    String tag;

    /**
     * Bundle SHA256 used by xray
     */
    String xraySha256;

    /**
     * Bundle xray triggering status
     */
    BundleXrayTriggeringStatus xrayTriggeringStatus;

    /**
     * Bundle draft field
     */
    boolean draft;
}
