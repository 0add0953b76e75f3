// Stand-in for the maker's Xray client library type org.jfrog.xray.client.XrayClient; the host implements it
// (the stand-in host hands out StandinXray when the setting xray.enabled is on).
package org.jfrog.xray.client;

import org.jfrog.xray.client.heartbeat.XrayHeartbeat;

public interface XrayClient {

    XrayHeartbeat heartbeat();

    ReleaseBundlesV2 releaseBundlesV2();
}
