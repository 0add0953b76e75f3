// Stand-in for the maker's Xray client library type org.jfrog.xray.client.XrayClient; the host implements it
// (the stand-in host reports Xray as not enabled and hands out no client).
package org.jfrog.xray.client;

import org.jfrog.xray.client.heartbeat.XrayHeartbeat;

public interface XrayClient {

    XrayHeartbeat heartbeat();

    ReleaseBundlesV2 releaseBundlesV2();
}
