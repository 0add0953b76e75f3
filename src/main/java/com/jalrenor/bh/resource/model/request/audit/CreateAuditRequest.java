/*
 * Immutable audit-creation body read from snake_case JSON; for example, "event_status" maps to
 * eventStatus.
 */
package com.jalrenor.bh.resource.model.request.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateAuditRequest {
    /**
     * Bean Validation constraints that apply wherever the request is validated; they reject null,
     * empty or whitespace-only values with the given message.
     */
    @NotBlank(message = "The 'release_bundle_name' must be non-blank")
    String releaseBundleName;
    @NotBlank(message = "The 'release_bundle_version' must be non-blank")
    String releaseBundleVersion;
    @NotBlank(message = "The 'event_status' must be non-blank")
    String eventStatus;
    @NotBlank(message = "The 'subject_type' must be non-blank")
    String subjectType;
    @NotBlank(message = "The 'subject_reference' must be non-blank")
    String subjectReference;
    /**
     * Boxed and unconstrained, so the event time may be omitted and stays null.
     */
    Long eventMillis;
    @NotBlank(message = "The 'created_by' must be non-blank")
    String createdBy;
    /**
     * Free-form map whose content is not constrained here.
     */
    Map<String, Object> context;
    String eventSummary;
    String eventMessage;
}
