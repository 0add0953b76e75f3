/*
 * Binds a promotion search by environment: the environment from the route plus a sort column.
 * Project, direction and paging are inherited from PromotionSearchBaseContext. getOrderBy converts
 * the validated raw string into a PromotionSortOption.
 */
package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;

import jakarta.validation.constraints.Pattern;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Searches the Release Bundle versions whose latest promotion is to the given environment (stage).
 */
@Getter
@SuperBuilder
@NoArgsConstructor
public class PromotionByEnvContext extends PromotionSearchBaseContext {
    @PathParam("environment")
    private String environment;

    /**
     * Accepts release_bundle_semver on top of the columns of the artifact search. The match is
     * exact and case-sensitive, so "Created" fails, and the default is "created".
     */
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|created_by|environment|release_bundle_name|release_bundle_version|release_bundle_semver",
            message = "Supported values for the 'order_by' parameter include {created, created_by, environment, release_bundle_name, release_bundle_version, release_bundle_semver}")
    private String orderBy;

    @NonNull
    public PromotionSortOption getOrderBy() {
        return PromotionSortOption.resolve(this.orderBy);
    }
}
