package com.jalrenor.bh.model.docker;

import java.util.List;

import lombok.Data;

/**
 * A docker fat manifest (manifest list / OCI index): the manifests of an image, one per platform.
 */
@Data
public class DockerFatManifestModel {
    private List<Manifest> manifests;

    @Data
    public static class Manifest {
        /**
         * Digest of one platform's image manifest. platform tells the OS and architecture it
         * targets.
         */
        private String digest;
        private Platform platform;
    }

    @Data
    public static class Platform {
        private String os;
        private String architecture;
    }
}
