package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.model.evidence.EvidenceSigningKey;

import lombok.Value;
import lombok.experimental.SuperBuilder;

/**
 * Represents evidence related to a bundle in the bundle graph.
 */
@Value
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleGraphEvidence.BundleGraphEvidenceBuilderImpl.class)
public class BundleGraphEvidence {
    /** The repository where the evidence is stored. */
    String repository;

    /** The file path of the evidence. */
    String path;

    /** The name of the evidence file. */
    String name;

    /** The SHA-256 checksum of the evidence file. */
    String sha256;

    /** The category of the predicate associated with the evidence. */
    String predicateCategory;

    /** The slug of the predicate. */
    String predicateSlug;

    /** The creation timestamp of the evidence. */
    String created;

    /** The provider ID associated with the generation of the evidence. */
    String providerId;

    /** The stage of the evidence. */
    String stage;

    /** Indicates whether the evidence signature has been verified. */
    boolean verified;

    /** The signing key used for verifying the evidence. Serialized as {@code signing_key}. */
    EvidenceSigningKey signingKey;

    /**
     * Builder implementation for {@link BundleGraphEvidence}.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleGraphEvidenceBuilderImpl extends BundleGraphEvidenceBuilder<BundleGraphEvidence, BundleGraphEvidenceBuilderImpl> {
    }
}
