/*
 * Five bundle source kinds, each given by getType as its lowercase name, such as
 * "release_bundles".
 */
package com.jalrenor.bh.model.enums.type;

import lombok.NonNull;

public enum BundleSourceType {
    AQL,
    BUILDS,
    ARTIFACTS,
    RELEASE_BUNDLES,
    PACKAGES;

    @NonNull
    public String getType() {
        return name().toLowerCase();
    }
}
