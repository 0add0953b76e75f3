// Stand-in for the maker's Xray client library type org.jfrog.xray.client.heartbeat.XrayHeartbeat.
package org.jfrog.xray.client.heartbeat;

public interface XrayHeartbeat {

    boolean isAlive();
}
