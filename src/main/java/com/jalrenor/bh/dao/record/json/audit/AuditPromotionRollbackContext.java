package com.jalrenor.bh.dao.record.json.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * This class represents the context of a promotion or rollback operation.
 * This class is immutable and uses the Builder pattern for construction.
 */

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder(toBuilder = true)
@JsonDeserialize(builder = AuditPromotionRollbackContext.AuditPromotionRollbackContextBuilder.class)
public class AuditPromotionRollbackContext {

    /**
     * The source environment for the operation.
     */
    String fromEnvironment;

    /**
     * The target environment for the operation.
     */
    String toEnvironment;

    /**
     * Builder class for {@link AuditPromotionRollbackContext}.
     * This class provides a fluent API for building instances of the
     * {@code AuditPromotionRollbackContext} class.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AuditPromotionRollbackContextBuilder {
        // Lombok will automatically generate methods based on the fields in AuditPromotionRollbackContext
    }
}
