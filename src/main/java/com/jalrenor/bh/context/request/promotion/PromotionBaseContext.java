package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.converter.ToBundleEvidenceBaseContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.ws.rs.PathParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * A promotion of a Release Bundle version, identified by its creation time in epoch millis.
 */
@Getter
@Setter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PromotionBaseContext extends BundleVersionBaseContext implements ToBundleEvidenceBaseContext {
    /**
     * Hides the parent's createdMillis field. The generated getter and setter override the
     * parent's, so callers see the promotion time taken from the path.
     */
    @PathParam("created")
    private Long createdMillis;
}
