/*
 * Holds one requested change to a property of a bundle version: a type, path, package type, key
 * and values. Jackson reads it from snake_case JSON through the nested builder, and Bean
 * Validation annotations set the input limits. equalsRef matches actions without their values, and
 * cloneWithMutableValues returns a copy whose value list can be edited.
 */
package com.jalrenor.bh.model.property;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.LinkedList;
import java.util.List;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@EqualsAndHashCode
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePropertyAction.BundlePropertyActionBuilderImpl.class)
public class BundlePropertyAction {

    @NotNull(message = "The 'actions[x].type' must be non-null")
    private final BundlePropertyActionType type;

    @NotBlank(message = "The 'actions[x].path' must be non-blank")
    private final String path;

    @NotBlank(message = "The 'actions[x].package_type' must be non-blank")
    private final String packageType;

    /**
     * The key has 1 to 255 characters, and the pattern needs an ASCII letter first, then no
     * whitespace and none of the symbols between \Q and \E, so 'envName' passes and '1env' or 'env
     * name' fail.
     */
    @NotBlank(message = "The 'actions[x].key' must be non-blank")
    @Size(max = 255, message = "The 'actions[x].key' must be less than or equal to 255 characters")
    @Pattern(regexp = "^[a-zA-Z][^\\s\\Q)(}{][*+^$\\/~`!@#%&<>;=,±§\\E]*$",
            message = "The 'actions[x].key' must begin with a letter, cannot contain a whitespace, and cannot contain the following special characters: )(}{][*+^$\\/~`!@#%&<>;=,±§.\"")
    private final String key;

    private final List<@NotBlank(message = "The 'actions[x].values' must contain non-blank elements")
            @Size(max = 4000, message = "The 'actions[x].values' must contain elements less than or equal to 4000 characters") String> values;

    /**
     * Copies values into a new LinkedList so that edits to the copy leave this list alone; a null
     * values list makes the LinkedList constructor throw NullPointerException.
     */
    public @NonNull BundlePropertyAction cloneWithMutableValues() {
        return BundlePropertyAction.builder().type(type).packageType(packageType).path(path).key(key).values(new LinkedList<>(values)).build();
    }

    /**
     * Ignores values, unlike the Lombok equals, so ADD on key 'env' with the same path and package
     * type matches whatever the values are.
     */
    public boolean equalsRef(@NonNull BundlePropertyAction otherProperty) {
        return type == otherProperty.type && key.equals(otherProperty.getKey()) && path.equals(otherProperty.getPath()) && packageType.equals(otherProperty.getPackageType());
    }

    /**
     * The empty prefix binds JSON properties to builder methods named like the fields.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundlePropertyActionBuilderImpl
            extends BundlePropertyActionBuilder<BundlePropertyAction, BundlePropertyActionBuilderImpl> { }
}
