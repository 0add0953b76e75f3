// Stand-in for the host's type com.jalrenor.cs.service.CryptoDsseSignaturesService (DSSE signing and verification with
// the host's keys); the host hands in the implementation.
package com.jalrenor.cs.service;

import com.jalrenor.bh.acl.consumer.model.CryptoKeyPair;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

public interface CryptoDsseSignaturesService {

    Envelope createSignature(String keyName, String payloadType, byte[] payload);

    void verifySignature(Envelope envelope, String trustedKeyAlias);

    void verifySignature(CryptoKeyPair keyPair, Envelope envelope);

    CryptoKeyPair getKeyPair(String keyId);
}
