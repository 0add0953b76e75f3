// Stand-in for the maker's access client library type org.jfrog.access.client.AccessClient; the host implements it.
package org.jfrog.access.client;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.token.TokenClient;

public interface AccessClient {

    GrpcProjectClient cachedGrpcProject();

    GrpcPlatformConfigClient cachedGrpcPlatformConfigs();

    TokenClient token();
}
