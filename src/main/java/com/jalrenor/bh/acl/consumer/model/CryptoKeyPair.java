package com.jalrenor.bh.acl.consumer.model;

import lombok.Value;

/**
 * A signing key pair of the host, known by its name.
 */
@Value
public class CryptoKeyPair {
    /**
     * The only field: the pair is known by name, and no key bytes are held.
     */
    String name;
}
