package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Rolls back the latest promotion of a Release Bundle version, which must be at the given stage.
 */
@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PromotionRollbackContext extends BundleVersionBaseContext {
    /**
     * The stage may come from either 'from_stage' or 'from_environment'; this class keeps both and
     * does not choose between them.
     */
    @QueryParam("from_stage")
    private String fromStage;

    /** Former name of 'from_stage'. */
    @QueryParam("from_environment")
    private String fromEnvironment;

    @QueryParam("async")
    private boolean async;
}
