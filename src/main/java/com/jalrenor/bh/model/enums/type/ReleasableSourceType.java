/*
 * Three releasable source kinds, each given by getType as its lowercase name.
 */
package com.jalrenor.bh.model.enums.type;

import lombok.NonNull;

public enum ReleasableSourceType {
    BUILD,
    RELEASE_BUNDLE,
    DIRECT;

    @NonNull
    public String getType() {
        return name().toLowerCase();
    }
}
