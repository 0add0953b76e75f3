/*
 * Immutable JSON row of the content view: one releasable's name, version, package identity,
 * download path, evidence flag, source and owner.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleOwnerModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleSourceModel;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleReleasableViewModel {
    String name;
    String version;
    String packageType;
    String packageId;
    String downloadPath;
    /**
     * Lombok generates isHasEvidence() for this boolean, and Jackson still names it has_evidence
     * in JSON.
     */
    boolean hasEvidence;
    BundleSourceModel source;
    /**
     * Typed by the interface, so one row can hold an application owner or the unknown owner.
     */
    BundleOwnerModel owner;
}
