package com.jalrenor.bh.resource.model.request.bundle;

import com.jalrenor.bh.command.bundle.base.BundleSourceItemsCollector;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/** A create request with its sources parsed, as the create commands take it. */
@Value
@Builder
@AllArgsConstructor
public class InternalCreateBundleRequest {
    List<InnerSource<?>> sources;
    BundleSourceFilters filters;
    BundleOrigin origin;
    // The older create commands' single source: the collector of its items, used instead of the sources when set
    BundleSourceItemsCollector collector;

    /**
     * For the sources-based path: collector is left null, so the sources are used.
     */
    public InternalCreateBundleRequest(List<InnerSource<?>> sources, BundleSourceFilters filters, BundleOrigin origin) {
        this(sources, filters, origin, null);
    }
}
