// Stand-in for the host: HTTP basic authentication against the users file. A request without valid credentials is
// answered 401; otherwise the user is set as the JAX-RS SecurityContext (roles from StandinUsers, for @RolesAllowed)
// and in Spring's SecurityContextHolder for the request thread (read by the module and the consumer bridge), which is
// cleared again with the response.
package org.artifactory.standin;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Priority(Priorities.AUTHENTICATION)
public class StandinAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private final StandinUsers users;

    public StandinAuthFilter(StandinUsers users) {
        this.users = users;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        SecurityContextHolder.clearContext();
        Optional<Authentication> authentication = authenticate(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        if (authentication.isEmpty()) {
            request.abortWith(Response.fromResponse(StandinErrors.response(401, "Bad or missing credentials"))
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"standin\"").build());
            return;
        }
        Authentication user = authentication.get();
        org.springframework.security.core.context.SecurityContext springContext =
                SecurityContextHolder.createEmptyContext();
        springContext.setAuthentication(user);
        SecurityContextHolder.setContext(springContext);
        boolean secure = request.getSecurityContext().isSecure();
        request.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return user;
            }

            @Override
            public boolean isUserInRole(String role) {
                return users.getRoles(user.getName()).contains(role);
            }

            @Override
            public boolean isSecure() {
                return secure;
            }

            @Override
            public String getAuthenticationScheme() {
                return SecurityContext.BASIC_AUTH;
            }
        });
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }

    private Optional<Authentication> authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return Optional.empty();
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? Optional.empty()
                : users.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }
}
