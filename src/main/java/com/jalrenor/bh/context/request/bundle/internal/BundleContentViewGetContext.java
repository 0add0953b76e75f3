/*
 * Binds the query parameters of a paged, searchable, sortable listing within one bundle version
 * and turns them into typed sort and filter options. JAX-RS fills the fields from the request,
 * Bean Validation checks offset, limit and order_by, and the public getters resolve the raw values
 * into enums and a filter map. Lombok supplies builders, constructors and the other getters, with
 * equality also covering the inherited fields.
 */
package com.jalrenor.bh.context.request.bundle.internal;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOptionReleasable;
import com.jalrenor.bh.util.BundleRequestUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"offset", "limit", "searchTerm", "orderBy", "orderAsc"}))
@Getter
@EqualsAndHashCode(callSuper = true)
public class BundleContentViewGetContext  extends BundleVersionBaseContext {
    private static final String PARAM_OFFSET_NAME = "offset";
    private static final String PARAM_OFFSET_DEFAULT_VALUE = "0";
    private static final String PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE = "The 'offset' parameter must be a positive number or zero";
    @QueryParam(PARAM_OFFSET_NAME)
    @DefaultValue(PARAM_OFFSET_DEFAULT_VALUE)
    @PositiveOrZero(message = PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE)
    private Integer offset;

    private static final String PARAM_LIMIT_NAME = "limit";
    private static final String PARAM_LIMIT_DEFAULT_VALUE = "10";
    private static final String PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be a positive number";
    private static final String PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be less than or equal to 200";
    // Accepts 1 to 200 inclusive and defaults to 10, so limit=0 fails @Positive and limit=201
    // fails @Max.
    @QueryParam(PARAM_LIMIT_NAME)
    @DefaultValue(PARAM_LIMIT_DEFAULT_VALUE)
    @Positive(message = PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE)
    @Max(value = 200, message = PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE)
    private Integer limit;

    private static final String PARAM_SEARCH_TERM_NAME = "search_term";
    @QueryParam(PARAM_SEARCH_TERM_NAME)
    private String searchTerm;

    private static final String PARAM_ORDER_BY_NAME = "order_by";
    private static final String PARAM_ORDER_BY_DEFAULT_VALUE = "package_type";
    private static final String PARAM_ORDER_BY_ERROR_MESSAGE = "Supported values for the 'order_by' parameter include {package_type, releasable_name}";
    // @Pattern must match the whole value, so only package_type or releasable_name pass; an absent
    // order_by falls back to package_type.
    @QueryParam(PARAM_ORDER_BY_NAME)
    @DefaultValue(PARAM_ORDER_BY_DEFAULT_VALUE)
    @Pattern(regexp = "package_type|releasable_name", message = PARAM_ORDER_BY_ERROR_MESSAGE)
    private String orderBy;

    private static final String PARAM_ORDER_ASC_NAME = "order_asc";
    private static final String PARAM_ORDER_ASC_DEFAULT_VALUE = "true";
    // Defaults to true, so getOrderDirection resolves true unless order_asc=false is sent.
    @QueryParam(PARAM_ORDER_ASC_NAME)
    @DefaultValue(PARAM_ORDER_ASC_DEFAULT_VALUE)
    private boolean orderAsc;

    @NonNull
    public BundleSortOptionReleasable getOrderBy() {
        return BundleSortOptionReleasable.resolve(orderBy);
    }

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(orderAsc);
    }

    // Builds an immutable map on every call, with the sanitized search term under NAME_OR_VERSION
    // and the string "true" under SKIP_OCI_SHA256_IMAGES. Set.of rejects null, so this relies on
    // sanitizeParamValue returning a non-null value when search_term is absent.
    @NonNull
    public Map<BundleDetailsFilterOption, Set<String>> getFilterBy() {
        return Map.of(BundleDetailsFilterOption.NAME_OR_VERSION, Set.of(getSearchTerm()),
                BundleDetailsFilterOption.SKIP_OCI_SHA256_IMAGES, Set.of(Boolean.TRUE.toString()));
    }

    // Private and named like the field, so Lombok generates no public getter for searchTerm;
    // outside callers see it only through getFilterBy.
    @NonNull
    private String getSearchTerm() {
        return BundleRequestUtils.sanitizeParamValue(this.searchTerm);
    }
}
