package com.jalrenor.bh.context;

import lombok.NonNull;

/**
 *  Context that is required to get list of evidence for the given Bundle and its version.
 *
 */
public interface BundleEvidenceContext extends BundleVersionContext {
    /**
     * @return selector - which specifies the criteria to filter the result data.
     */
    @NonNull
    String getSelector();
}
