package com.jalrenor.bh.model.config;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The signing key last used for each bundle, by "repository-key:bundle-name".
 */
@Value
@Builder
@Jacksonized
public class BundleSigningRelations {
    /**
     * Keyed by "repository-key:bundle-name". Each value is the signing key last used.
     */
    Map<String, String> relations;
}
