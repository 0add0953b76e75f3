/*
 * Reads a signing key ID from a DSSE envelope's signatures, or fails with an internal server
 * error.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;

@UtilityClass
public class BundleSignatureUtils {

    @NonNull
    public static String getSigningKeyName(@NonNull Envelope envelope) {
        // Any signature may be picked when there are several; a null key ID empties the Optional
        // and also throws.
        return envelope
                .getSignatures()
                .stream()
                .findAny()
                .map(Signature::getKeyid)
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Undefined signature key ID"));
    }

}
