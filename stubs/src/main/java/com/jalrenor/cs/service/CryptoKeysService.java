// Stand-in for the host's type com.jalrenor.cs.service.CryptoKeysService (the signing keys); the host hands in the implementation.
package com.jalrenor.cs.service;

import com.jalrenor.bh.acl.consumer.model.CryptoKeyPair;
import com.jalrenor.cs.model.CryptoKeyPairName;

import java.util.Collection;

public interface CryptoKeysService {

    CryptoKeyPair getOrCreateDefaultKeyPair();

    CryptoKeyPairName getKey(String keyId);

    Collection<CryptoKeyPairName> getKeys();

    void validateKeyPair(String keyPairName, boolean blockIfExpired);
}
