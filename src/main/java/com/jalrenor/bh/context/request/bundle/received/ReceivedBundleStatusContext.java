package com.jalrenor.bh.context.request.bundle.received;

import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Status of a received Release Bundle version: its own status and that of its latest promotion.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ReceivedBundleStatusContext extends PromotionsGetByVersionContext {
    /**
     * Without the parameter, the source project is "default", as in the other received-bundle
     * requests; a builder-made instance leaves it null.
     */
    @QueryParam("source_project_key")
    @DefaultValue("default")
    private String sourceProjectKey;
}
