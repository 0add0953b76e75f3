/*
 * Snake_case response describing one audit entry, along with the repository and service id it
 * belongs to.
 */
package com.jalrenor.bh.resource.model.response.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateAuditResponse {
    String repositoryKey;
    String releaseBundleName;
    String releaseBundleVersion;
    String serviceId;
    String eventStatus;
    String subjectType;
    String subjectReference;
    /**
     * The creation time is given both as text and in createdMillis. The primitive millis field
     * serializes as 0 when unset.
     */
    String created;
    long createdMillis;
    String createdBy;
    Map<String, Object> context;
    String eventSummary;
    String eventMessage;
}
