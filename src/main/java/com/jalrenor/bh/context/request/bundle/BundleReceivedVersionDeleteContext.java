package com.jalrenor.bh.context.request.bundle;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Deletes a received Release Bundle version, stored in the distribution repository of its source project.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleReceivedVersionDeleteContext extends BundleVersionDeleteContext {
    /**
     * If the query leaves it out, this becomes the project key "default" rather than null; a
     * builder-made instance leaves it null.
     */
    @QueryParam("source_project_key")
    @DefaultValue("default")
    private String sourceProjectKey;
}
