/*
 * Request context that binds the date range, search term and system-generated filter query
 * parameters on top of a bundle name, and can copy them into a stages board request so both
 * endpoints share one query shape.
 */
package com.jalrenor.bh.context.request.bundle.internal;

import com.jalrenor.bh.context.converter.ToBundleVersionGetContext;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.util.BundleRequestUtils;

import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@Getter
public class BundleVersionsPromotionsGetContext extends BundleNameBaseContext implements ToBundleVersionGetContext {
    @QueryParam("start_date")
    private String startDate;

    @QueryParam("end_date")
    private String endDate;

    @QueryParam("search_term")
    private String searchTerm;

    /**
     * A primitive, so an absent query parameter leaves it false.
     */
    @QueryParam("exclude_system_generated")
    private boolean excludeSystemGenerated;

    @NonNull
    public String getSearchTerm() {
        // Lombok's @Getter skips this name because it is declared here, so callers always get the
        // sanitized value rather than the raw parameter.
        return BundleRequestUtils.sanitizeParamValue(this.searchTerm);
    }

    /**
     * The same request as the stages board takes it.
     */
    @NonNull
    public BundleStagesBoardGetContext toBundleStagesBoardGetContext() {
        return BundleStagesBoardGetContext.builder()
                .projectKey(getProjectKey())
                .repositoryKey(getRepositoryKey())
                .releaseBundleName(getReleaseBundleName())
                .startDate(startDate)
                .endDate(endDate)
                .searchTerm(searchTerm)
                .excludeSystemGenerated(excludeSystemGenerated)
                .build();
    }
}
