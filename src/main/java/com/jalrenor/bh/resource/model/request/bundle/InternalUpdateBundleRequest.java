package com.jalrenor.bh.resource.model.request.bundle;

import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;

import java.util.List;

import lombok.Value;

/** An update request with its added sources parsed, as the update commands take it. */
@Value
public class InternalUpdateBundleRequest {
    /**
     * Holds only the sources to add, not the full source list.
     */
    List<InnerSource<?>> addSources;
    BundleSourceFilters filters;
    BundleOrigin origin;
}
