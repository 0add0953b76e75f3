// Stand-in for the maker's access client library type org.jfrog.access.client.token.TokenRequest.
package org.jfrog.access.client.token;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenRequest {
    String subject;
    String scopes;
    String audience;
    long expiresIn;
    boolean includeReferenceToken;
}
