/*
 * Carries one AQL query from a bundle request, which Jackson builds through the Lombok builder
 * from snake_case keys such as "source_id".
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputAQLModel.BundleInputAQLModelBuilder.class)
public class BundleInputAQLModel {

    /**
     * Stays 0 when the JSON leaves it out. The setter lets it be changed after the object is
     * built, while aql is final.
     */
    @Setter
    private int sourceId;

    @NotBlank(message = "The 'aql' must be non-blank")
    private final String aql;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputAQLModelBuilder {
    }
}
