/*
 * Wraps the list of property actions that the properties endpoints read and return, deserialized
 * from snake_case JSON through the nested builder class.
 */
package com.jalrenor.bh.model.property;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.validator.constraint.BundleUniquePropertyConstraint;

import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePropertyActions.BundlePropertyActionsBuilderImpl.class)
public class BundlePropertyActions {

    @Valid
    @NotEmpty(message = "The 'actions' must not be empty")
    @BundleUniquePropertyConstraint(message = "The 'actions' must not contain duplicates")
    private final List<BundlePropertyAction> actions;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundlePropertyActionsBuilderImpl
            extends BundlePropertyActionsBuilder<BundlePropertyActions, BundlePropertyActionsBuilderImpl> { }
}
