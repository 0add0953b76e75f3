/*
 * Adds sorting and paging query parameters to the promotions request, with Jakarta Bean Validation
 * limits on each, and exposes the raw sort strings as resolved option types.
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
public class BundleVersionsPromotionsPaginatedGetContext extends BundleVersionsPromotionsGetContext {

    /**
     * Upper bound enforced on limit; the default limit equals it, so a request without limit asks
     * for the largest page.
     */
    public static final int LIMIT_MAX = 200;

    /**
     * Only the two listed strings pass validation, and an absent parameter falls back to created.
     */
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|release_bundle_version",
            message = "Supported values for the 'order_by' parameter include {created, release_bundle_version}")
    private String orderBy;

    @QueryParam("order_asc")
    private boolean orderAsc;

    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    @QueryParam("limit")
    @DefaultValue("200")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = LIMIT_MAX, message = "The 'limit' parameter must be less than or equal to 200")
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
