/*
 * Holds three optional query parameters, project, from and to, as raw strings with no validation
 * or defaults; absent parameters stay null, and Lombok supplies the builder, constructors and
 * getters.
 */
package com.jalrenor.bh.context.request.bundle.internal;

import jakarta.ws.rs.QueryParam;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"projectKey", "from", "to",}))
@Getter
public class BundleOverviewGetContext {
    private static final String PARAM_PROJECT_KEY_NAME = "project";
    @QueryParam(PARAM_PROJECT_KEY_NAME)
    private String projectKey;

    private static final String PARAM_FROM_NAME = "from";
    @QueryParam(PARAM_FROM_NAME)
    private String from;

    private static final String PARAM_TO_NAME = "to";
    @QueryParam(PARAM_TO_NAME)
    private String to;
}
