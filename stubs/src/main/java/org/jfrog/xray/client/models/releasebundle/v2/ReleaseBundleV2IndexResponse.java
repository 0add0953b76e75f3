// Stand-in for the maker's Xray client library type org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse.
package org.jfrog.xray.client.models.releasebundle.v2;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ReleaseBundleV2IndexResponse {
    private final boolean requestSucceeded;
    @Getter
    private final String info;

    public boolean requestSucceeded() {
        return requestSucceeded;
    }
}
