package org.jfrog.build.api.release;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Map;

import lombok.Data;

// Stand-in for the maker's build-info Promotion request (build promotion settings, read from JSON).
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Promotion {
    private String status;
    private String targetRepo;
    private boolean dryRun;
    private boolean artifacts = true;
    private boolean dependencies;
    private boolean copy;
    private Map<String, Collection<String>> properties;
}
