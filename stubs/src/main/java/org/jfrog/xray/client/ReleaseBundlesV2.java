// Stand-in for the maker's Xray client library's release-bundle-v2 client (returned by XrayClient.releaseBundlesV2()).
package org.jfrog.xray.client;

import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jfrog.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;

public interface ReleaseBundlesV2 {

    ReleaseBundleV2IndexResponse index(ReleaseBundleV2IndexRequest request);

    ReleaseBundleV2StatusResponse status(ReleaseBundleV2StatusRequest request);
}
