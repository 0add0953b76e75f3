package com.jalrenor.bh.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.resource.model.request.distribution.BundlePathMappingSignature;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

/**
 * Utility for parsing DSSE Envelope payloads into in-toto statements used by the Bundles plugin.
 */
@UtilityClass
public class BundleEnvelopeUtils {

    /**
     * Keeps the generic argument at runtime so the predicate is bound as BundlePredicate rather
     * than a map. It is built once and reused.
     */
    private static final TypeReference<InTotoStatement<BundlePredicate>> EVIDENCE_TYPE_REF =
            new TypeReference<>() {};

    /**
     * Parses a signed DSSE Envelope and extracts the Release Bundle manifest.
     */
    @NonNull
    public static BundleManifest parseBundleManifest(@NonNull Envelope envelope) throws BundleException {
        // This only decodes the payload and does not verify the envelope's signatures.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        InTotoStatement<BundlePredicate> statement = BundleJsonUtils.readCamelCase(rawPayload, EVIDENCE_TYPE_REF);
        return new BundleManifest(statement);
    }

    /**
     * Parses a signed DSSE Envelope and extracts the Release Bundle's Path-mapping signature data.
     */
    @NonNull
    public static BundlePathMappingSignature parseBundlePathMappingSignature(@NonNull Envelope envelope)
            throws BundleException {
        // Same decoding as the manifest, but the payload is bound directly to the signature type
        // with no in-toto wrapper.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        return BundleJsonUtils.readCamelCase(rawPayload, BundlePathMappingSignature.class);
    }
}
