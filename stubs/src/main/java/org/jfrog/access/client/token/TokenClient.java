// Stand-in for the maker's access client library's token client (returned by AccessClient.token()); the host implements it.
package org.jfrog.access.client.token;

public interface TokenClient {

    TokenResponse create(TokenRequest request);
}
