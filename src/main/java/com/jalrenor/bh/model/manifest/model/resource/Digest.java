package com.jalrenor.bh.model.manifest.model.resource;

/**
 * The digest of an in-toto resource, by algorithm name: {"sha256": "..."}.
 */
public record Digest(String sha256) {

    /**
     * A bean-style getter next to the record accessor sha256(), for callers that use getSha256.
     */
    public String getSha256() {
        return sha256;
    }
}
