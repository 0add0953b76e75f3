/*
 * Immutable wrapper for one SHA-256 digest string, readable from JSON through its builder.
 */
package com.jalrenor.bh.model.extension;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@JsonDeserialize(builder = BundleExtensionDigest.BundleExtensionDigestBuilderImpl.class)
@Getter
public class BundleExtensionDigest {

    private final String sha256;

    /**
     * With no prefix, a JSON sha256 property maps to the builder's sha256() setter; build() passes
     * the filled builder to the Lombok-generated constructor.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleExtensionDigestBuilderImpl
            extends BundleExtensionDigestBuilder<BundleExtensionDigest, BundleExtensionDigestBuilderImpl> {
        @Override
        public BundleExtensionDigest build() {
            return new BundleExtensionDigest(this);
        }
    }
}
