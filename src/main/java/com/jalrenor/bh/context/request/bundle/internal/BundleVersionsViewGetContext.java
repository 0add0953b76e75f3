/*
 * Extends the stages-board parameters with sorting and a paging window for a bundle versions view.
 * The inherited date, search and flag fields bind as before. Here order_by, order_asc, offset and
 * limit are added and checked by Bean Validation, and the order getters resolve the raw values
 * into BundleSortOption and BundleSortDirectionOption.
 */
package com.jalrenor.bh.context.request.bundle.internal;

import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOption;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@Getter
public class BundleVersionsViewGetContext extends BundleStagesBoardGetContext {

    public static final int LIMIT_MAX = 200;

    private static final String PARAM_ORDER_BY_NAME = "order_by";
    private static final String PARAM_ORDER_BY_DEFAULT_VALUE = "created";
    private static final String PARAM_ORDER_BY_ERROR_MESSAGE = "Supported values for the 'order_by' parameter include {created, release_bundle_version}";
    /**
     * Only created or release_bundle_version match the whole-value pattern; an absent order_by
     * falls back to created.
     */
    @QueryParam(PARAM_ORDER_BY_NAME)
    @DefaultValue(PARAM_ORDER_BY_DEFAULT_VALUE)
    @Pattern(regexp = "created|release_bundle_version", message = PARAM_ORDER_BY_ERROR_MESSAGE)
    private String orderBy;

    private static final String PARAM_ORDER_ASC_NAME = "order_asc";
    @QueryParam(PARAM_ORDER_ASC_NAME)
    private boolean orderAsc;

    private static final String PARAM_OFFSET_NAME = "offset";
    private static final String PARAM_OFFSET_DEFAULT_VALUE = "0";
    private static final String PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE = "The 'offset' parameter must be a positive number or zero";
    @QueryParam(PARAM_OFFSET_NAME)
    @DefaultValue(PARAM_OFFSET_DEFAULT_VALUE)
    @PositiveOrZero(message = PARAM_OFFSET_MIN_NUMBER_ERROR_MESSAGE)
    private Integer offset;

    private static final String PARAM_LIMIT_NAME = "limit";
    private static final String PARAM_LIMIT_DEFAULT_VALUE = "200";
    private static final String PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be a positive number";
    private static final String PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE = "The 'limit' parameter must be less than or equal to 200";
    /**
     * An absent limit binds as 200, the largest accepted value; limit=0 or limit=201 fails
     * validation.
     */
    @QueryParam(PARAM_LIMIT_NAME)
    @DefaultValue(PARAM_LIMIT_DEFAULT_VALUE)
    @Positive(message = PARAM_LIMIT_MIN_NUMBER_ERROR_MESSAGE)
    @Max(value = LIMIT_MAX, message = PARAM_LIMIT_MAX_NUMBER_ERROR_MESSAGE)
    private Integer limit;

    @NonNull
    public BundleSortOption getOrderBy() {
        return BundleSortOption.resolve(this.orderBy);
    }

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(this.orderAsc);
    }
}
