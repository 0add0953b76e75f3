package com.jalrenor.bh.resource.model.request.bundle;

import com.jalrenor.bh.model.enums.type.BundleSourceType;

import lombok.Value;

/** One parsed source of a create or update request, with its type. */
@Value
public class InnerSource<T> {
    T source;
    BundleSourceType sourceType;
    /**
     * Carried per source, so each source has its own Docker manifest flag.
     */
    boolean skipDockerManifestResolution;
}
