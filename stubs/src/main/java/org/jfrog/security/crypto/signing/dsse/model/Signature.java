package org.jfrog.security.crypto.signing.dsse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

// Stand-in for the maker's DSSE signature entry: {"keyid", "sig" (base64)}.
@Value
@Builder
@Jacksonized
public class Signature {
    @JsonProperty("keyid")
    String keyid;
    @JsonProperty("sig")
    String sig;
}
