/*
 * Holds the fields of a Bundle notification, set once through a Lombok super-builder and read
 * through generated getters. Jackson builds it through the nested builder class, which takes
 * snake_case JSON names such as repository_key and matches them to the camelCase fields. The
 * bundle filter strategy reads only the repository key and the bundle name.
 */
package com.jalrenor.bh.service.jfevent.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.jfrog.jfevent.model.payload.NotificationPayload;

/**
 * Distribution Bundle payload details.
 */
@Getter
@SuperBuilder
@JsonDeserialize(builder = BundlePayload.BundlePayloadBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePayload implements NotificationPayload {
    /**
     * Joined with releaseBundleName as "repositoryKey/releaseBundleName" to form the key that the
     * bundle filter matches.
     */
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final String createdBy;
    /**
     * Kept as a plain string, so no date parsing or validation happens here.
     */
    private final String created;
    private final String approvalUrl;
    private final String rejectionUrl;
    // Optional message
    private final String message;

    /**
     * Builder implementation used by Jackson to instantiate the class and set its fields.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundlePayloadBuilderImpl extends BundlePayloadBuilder<BundlePayload, BundlePayloadBuilderImpl> {
    }
}
