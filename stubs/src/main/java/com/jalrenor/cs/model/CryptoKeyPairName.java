// Stand-in for the host's type com.jalrenor.cs.model.CryptoKeyPairName (the name and type of a signing key pair).
package com.jalrenor.cs.model;

import lombok.Value;

@Value
public class CryptoKeyPairName {
    String name;
    String type;
}
