/*
 * Immutable webhook payload for release bundle events, serialized with snake_case keys.
 * @SuperBuilder lets subclasses add fields and still build through one builder, and @Jacksonized
 * makes Jackson deserialize through that builder.
 */
package com.jalrenor.bh.service.webhook.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import org.jfrog.jfevent.model.payload.NotificationPayload;

@SuperBuilder
@Jacksonized
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePayload implements NotificationPayload {
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final String createdBy;
    private final String created;
    private final String projectKey;
    /**
     * Boxed, so a payload can leave draft null instead of false.
     */
    private final Boolean draft;
    private final String message;
}
