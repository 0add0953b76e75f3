/*
 * Owner model for a releasable that belongs to an application, carrying its key, name and level as
 * snake_case JSON.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.enums.type.BundleOwnerType;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleOwnerModel;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleOwnerApplicationModel implements BundleOwnerModel {
    String applicationKey;
    String applicationName;
    int level;

    /**
     * Fixed by the class rather than stored, so the builder cannot set it and every instance
     * reports APPLICATION.
     */
    @NonNull
    @Override
    public BundleOwnerType getOwnerType() {
        return BundleOwnerType.APPLICATION;
    }
}
