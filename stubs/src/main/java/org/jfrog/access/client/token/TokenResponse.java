// Stand-in for the maker's access client library's token response (returned by TokenClient.create).
package org.jfrog.access.client.token;

import java.util.Optional;

public interface TokenResponse {

    Optional<String> getReferenceToken();
}
