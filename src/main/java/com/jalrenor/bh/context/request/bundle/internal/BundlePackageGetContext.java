/*
 * Binds the paging window and required package type for a listing within one bundle version.
 * JAX-RS fills the fields, and Bean Validation rejects a negative offset, a limit outside 1 to
 * 1000, or an empty package_type. Lombok supplies builders, constructors, getters and an equality
 * check that also compares the inherited fields.
 */
package com.jalrenor.bh.context.request.bundle.internal;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"offset", "limit", "packageType"}))
@Getter
@EqualsAndHashCode(callSuper = true)
public class BundlePackageGetContext extends BundleVersionBaseContext {

    private static final String PARAM_OFFSET_NAME = "offset";
    private static final String PARAM_OFFSET_DEFAULT_VALUE = "0";
    private static final String PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE = "The 'offset' parameter must be a positive number or zero";

    // An absent offset binds as 0; offset=20 passes validation, while offset=-1 fails with the
    // message above.
    @QueryParam(PARAM_OFFSET_NAME)
    @DefaultValue(PARAM_OFFSET_DEFAULT_VALUE)
    @PositiveOrZero(message = PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE)
    private Integer offset;

    private static final String PARAM_LIMIT_NAME = "limit";
    private static final String PARAM_LIMIT_DEFAULT_VALUE = "10";
    private static final String PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be a positive number";
    private static final String PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be less than or equal to 1000";

    // Accepts 1 to 1000 inclusive and defaults to 10; limit=0 fails @Positive and limit=1001 fails
    // @Max, a wider bound than the 200 used by the content and versions views.
    @QueryParam(PARAM_LIMIT_NAME)
    @DefaultValue(PARAM_LIMIT_DEFAULT_VALUE)
    @Positive(message = PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE)
    @Max(value = 1000, message = PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE)
    private Integer limit;

    private static final String PARAM_PACKAGE_TYPE_NAME = "package_type";
    private static final String PARAM_PACKAGE_TYPE_ERROR_MESSAGE = "The 'package_type' parameter must not be empty";

    // There is no default here, so an absent package_type binds as null and @NotEmpty rejects it,
    // just as it rejects an empty string.
    @QueryParam(PARAM_PACKAGE_TYPE_NAME)
    @NotEmpty(message = PARAM_PACKAGE_TYPE_ERROR_MESSAGE)
    private String packageType;
}
