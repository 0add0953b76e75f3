/*
 * Carries an evidence creation for a version, with the signing key taken from a header. Its
 * getSelector override normalizes the inherited selector path segment, so callers get a name
 * without a leading slash and never null.
 */
package com.jalrenor.bh.context.request.evidence;

import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.util.BundleConstants;

import jakarta.ws.rs.HeaderParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleEvidenceCreateContext extends BundleSelectorBaseContext implements SigningKeyContext {
    @HeaderParam(BundleConstants.REQUEST_HEADER_CRYPTO_KEY_NAME)
    private String signingKeyName;

    @Override
    public void setSigningKeyName(@NonNull String signingKeyName) {
        this.signingKeyName = signingKeyName;
    }

    /**
     * @return the evidence name; the optional path segment "/{selector}" arrives with its leading slash.
     */
    @NonNull
    @Override
    public String getSelector() {
        // defaultString turns null into "", then removeStart drops one leading slash.
        // "/build-info" gives "build-info", null gives "" and "//x" gives "/x".
        return StringUtils.removeStart(StringUtils.defaultString(super.getSelector()), "/");
    }
}
