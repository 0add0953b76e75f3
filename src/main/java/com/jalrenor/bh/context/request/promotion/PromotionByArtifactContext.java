/*
 * Binds a promotion search by artifact: the repository path from the route plus a sort column.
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
 * Searches the Release Bundle versions whose latest promotion holds an artifact, given by its repository path.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
public class PromotionByArtifactContext extends PromotionSearchBaseContext {
    @PathParam("repositoryPath")
    private String repositoryPath;

    /**
     * Unlike in PromotionByEnvContext, release_bundle_semver is not accepted here. The match is
     * case-sensitive and covers the whole value, and the default is "created".
     */
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|created_by|environment|release_bundle_name|release_bundle_version",
            message = "Supported values for the 'order_by' parameter include {created, created_by, environment, release_bundle_name, release_bundle_version}")
    private String orderBy;

    /**
     * Takes the place of Lombok's getter, so callers see the resolved option instead of the raw
     * string.
     */
    @NonNull
    public PromotionSortOption getOrderBy() {
        return PromotionSortOption.resolve(this.orderBy);
    }
}
