/*
 * Field-less owner model for a releasable whose application is not known; it has no builder and is
 * made with the default constructor.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.enums.type.BundleOwnerType;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleOwnerModel;

import lombok.NonNull;

/** Owner of a releasable whose application is not known. */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleOwnerUnknownModel implements BundleOwnerModel {

    @NonNull
    @Override
    public BundleOwnerType getOwnerType() {
        return BundleOwnerType.UNKNOWN;
    }

    /**
     * Constant 0, so an unknown owner always reports the same level as an application owner left
     * at its default.
     */
    @Override
    public int getLevel() {
        return 0;
    }
}
