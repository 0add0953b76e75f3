// Stand-in for the maker's Xray client library type org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest.
package org.jfrog.xray.client.models.releasebundle.v2;

import lombok.Builder;
import lombok.Value;

import org.jfrog.xray.client.models.event.ChecksumData;

@Value
@Builder
public class ReleaseBundleV2StatusRequest {
    String name;
    String version;
    String repoKey;
    ChecksumData checksums;
    String operation;
}
