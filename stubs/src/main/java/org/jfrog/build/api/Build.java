package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

// Stand-in for the maker's build-info Build (read from build-info JSON): only the modules are read.
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Build {
    private List<Module> modules;
}
