/*
 * Binds the query of an artifact search: the artifact's path, its sha256 and paging. It extends no
 * base context and has a plain builder and an all-arguments constructor.
 */
package com.jalrenor.bh.context.request.bundle;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Searches the Release Bundle versions that hold an artifact, by its path and/or its sha256.
 */
@Getter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class BundlesByArtifactContext {
    /**
     * Neither identifier carries a constraint here, so both may be null.
     */
    @QueryParam("artifact_path")
    private String artifactPath;

    @QueryParam("sha256")
    private String sha256;

    /**
     * Defaults to 0, and negative values fail validation.
     */
    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Defaults to 1000, and validation accepts 1 to 1000. These defaults apply only to JAX-RS
     * binding, so an instance made by the builder leaves offset and limit null.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;
}
