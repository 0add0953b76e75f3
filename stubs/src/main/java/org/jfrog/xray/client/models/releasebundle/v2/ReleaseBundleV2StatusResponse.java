// Stand-in for the maker's Xray client library type org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse.
package org.jfrog.xray.client.models.releasebundle.v2;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ReleaseBundleV2StatusResponse {
    String status;
    String violationsUrl;
}
