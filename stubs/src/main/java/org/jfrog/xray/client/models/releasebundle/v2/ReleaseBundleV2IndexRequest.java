// Stand-in for the maker's Xray client library type org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest.
package org.jfrog.xray.client.models.releasebundle.v2;

import lombok.Builder;
import lombok.Value;

import org.jfrog.xray.client.models.event.ChecksumData;

@Value
@Builder
public class ReleaseBundleV2IndexRequest {
    String artifactoryId;
    String eventType;
    String releaseBundleV2Name;
    String releaseBundleV2Repo;
    String releaseBundleV2Version;
    ChecksumData checksums;
}
