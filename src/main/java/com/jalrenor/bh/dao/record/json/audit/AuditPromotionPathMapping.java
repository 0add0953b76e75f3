/*
 * Holds one promotion path mapping, an input and output path with an optional package type, in the
 * form kept in audit logs. It converts back to the request model on demand, and Jackson reads it
 * through its Lombok builder rather than the record constructor.
 */
package com.jalrenor.bh.dao.record.json.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionPathMapping;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;

/**
 * Describes files to move (and optionally rename) between specific paths
 * in source repository and target repository.
 *
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = AuditPromotionPathMapping.AuditPromotionPathMappingBuilder.class)
public record AuditPromotionPathMapping (
        @NonNull String input,
        @NonNull String output,
        @Nullable String packageType
) {
    /**
     * Passes the three components unchanged, in input, output, packageType order, to the request
     * type's constructor.
     */
    @NonNull
    public PromotionPathMapping toRequest() {
        return new PromotionPathMapping(input, output, packageType);
    }

    /**
     * The empty prefix and snake case naming let a JSON key such as package_type reach the
     * builder's packageType method.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AuditPromotionPathMappingBuilder {
    }
}
