/*
 * Describes the finalization of a draft version, adding only a signing key header to the inherited
 * identity. Its overrides fix asynchronous running, fail-fast and dry run to false and conflict
 * resolution to null, so any caller reading those through the inherited contract gets the same
 * answer.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.converter.ToBundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.util.BundleConstants;

import jakarta.ws.rs.HeaderParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Finalization of a draft Release Bundle version; it runs synchronously and collects no sources.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionFinalizeContext extends BundleVersionBaseContext implements ToBundleVersionCreateContext {
    /**
     * Bound from the crypto key header. PromotionCreateContext.toBundleVersionFinalizeContext also
     * passes its own key in here.
     */
    @HeaderParam(BundleConstants.REQUEST_HEADER_CRYPTO_KEY_NAME)
    private String signingKeyName;

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public boolean isFailFast() {
        return false;
    }

    @Override
    public boolean isDryRun() {
        return false;
    }

    @Override
    public String getConflictResolution() {
        // Callers that resolve this value must accept null.
        return null;
    }
}
