package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

// Stand-in for the maker's build-info Module: its type, artifacts and dependencies.
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Module {
    private String type;
    private List<Artifact> artifacts;
    private List<Dependency> dependencies;
}
