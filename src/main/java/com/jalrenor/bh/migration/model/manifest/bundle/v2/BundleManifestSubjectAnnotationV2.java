/*
 * Annotations of one V2 manifest subject, bound by Jackson through the Lombok builder.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v2;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleManifestSubjectAnnotationV2 {
    /**
     * Boxed Long, so a subject without a size stays null rather than 0.
     */
    Long size;
    String packageType;
    String sourceRepositoryKey;
    List<BundleItemProperty> properties;
}
