package org.jfrog.security.crypto.signing.dsse.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

// Stand-in for the maker's DSSE envelope: {"payloadType", "payload" (base64), "signatures": [{"keyid", "sig"}]}.
@Value
@Builder
@Jacksonized
public class Envelope {
    @JsonProperty("payloadType")
    String payloadType;
    @JsonProperty("payload")
    String payload;
    @JsonProperty("signatures")
    List<Signature> signatures;
}
