package org.jfrog.build.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Properties;
import java.util.Set;

import lombok.Data;

// Stand-in for the maker's build-info Dependency.
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dependency {
    private String id;
    private Set<String> scopes;
    private String[][] requestedBy;
    private String type;
    private String sha1;
    private String sha256;
    private String md5;
    private String remotePath;
    private Properties properties;
}
