/*
 * Immutable response element for one bundle audit event, built through a Lombok builder that
 * Jackson also uses to read it from JSON. Property names are mapped to snake_case, so
 * createdMillis is read and written as created_millis.
 */
package com.jalrenor.bh.resource.model.response.audit.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleAuditSummary.BundleAuditSummaryBuilder.class)
public class BundleAuditSummary {

    String serviceId;
    String eventStatus;
    String subjectType;
    String subjectReference;
    String summary;
    String created;
    long createdMillis;
    String createdBy;
    String eventMessage;
    Map<String, Object> context;

    /**
     * Jackson deserializes through this Lombok-generated builder. The empty prefix matches
     * Lombok's setter names, such as serviceId(...). The snake_case naming is repeated here
     * because names are resolved against the builder's methods rather than the class.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleAuditSummaryBuilder {
    }
}
