package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

// Stand-in for the maker's build-info Artifact: its sha256.
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact {
    private String sha256;
}
