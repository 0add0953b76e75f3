package com.jalrenor.bh.context.request.bundle.received;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Lists the artifacts of a received Release Bundle version that match a wildcard pattern.
 */
@Getter
@NoArgsConstructor
public class BundleReceivedVersionArtifactsContext extends BundleReceivedVersionsContext {
    /**
     * The name, source project, pattern, direction and paging are inherited; the inherited default
     * pattern "*" lists every artifact of the version.
     */
    @PathParam("release_bundle_version")
    private String bundleVersion;

    /** "artifact_name", "size", "package_type", "checksum" or else the repository path. */
    @QueryParam("order_by")
    @DefaultValue("artifact_name")
    private String orderBy;
}
