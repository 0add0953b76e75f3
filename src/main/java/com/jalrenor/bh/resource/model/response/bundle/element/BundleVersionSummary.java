/*
 * Immutable snake_case JSON response value describing one release bundle version; Lombok generates
 * the builder, and Jacksonized makes Jackson deserialize through that same builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.response.message.EventMessage;

import java.util.List;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleVersionSummary {

    /**
     * NonFinal plus Setter leave status as the only field that can change after the object is
     * built.
     */
    @NonFinal
    @Setter
    String status;

    String repositoryKey;

    String releaseBundleName;
    String releaseBundleVersion;
    String releaseBundleStatus;
    String serviceId;
    String createdBy;
    boolean draft;
    String created;
    String tag;
    String releaseStatus;

    String currentEnvironment;
    String currentStage;
    String currentPromotionCreated;

    /**
     * Left out of the JSON when null or an empty list.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<EventMessage> messages;

    /**
     * Left out of the JSON only when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    BundlePermissions permissions;
}
