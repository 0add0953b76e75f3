/*
 * Binds the date range, search term and system-generated flag for a bundle's stages board on top
 * of the inherited bundle name fields, and implements ToBundleVersionGetContext. Dates stay raw
 * strings, and the search term is sanitized whenever it is read.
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
public class BundleStagesBoardGetContext extends BundleNameBaseContext implements ToBundleVersionGetContext {

    private static final String PARAM_START_DATE_NAME = "start_date";
    @QueryParam(PARAM_START_DATE_NAME)
    private String startDate;

    private static final String PARAM_END_DATE_NAME = "end_date";
    @QueryParam(PARAM_END_DATE_NAME)
    private String endDate;

    private static final String PARAM_SEARCH_TERM_NAME = "search_term";
    @QueryParam(PARAM_SEARCH_TERM_NAME)
    private String searchTerm;

    private static final String PARAM_EXCLUDE_SYSTEM_GENERATED_NAME = "exclude_system_generated";
    @QueryParam(PARAM_EXCLUDE_SYSTEM_GENERATED_NAME)
    private boolean excludeSystemGenerated;

    /**
     * Replaces the Lombok getter, so callers always get search_term passed through
     * sanitizeParamValue; BundleVersionsViewGetContext inherits this behaviour.
     */
    @NonNull
    public String getSearchTerm() {
        return BundleRequestUtils.sanitizeParamValue(this.searchTerm);
    }
}
