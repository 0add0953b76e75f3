// Stand-in for the host: its users and their permissions, read from a small users file
// (user.<name>.password, user.<name>.admin=true|false, user.<name>.permissions=<action>:<repo-path-pattern>,...).
// The current user is the name of the Authentication in Spring's SecurityContextHolder; none means the system.
package org.artifactory.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.AntPathMatcher;

public class StandinUsers {
    public static final String SYSTEM_USER = "_system_";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_USER = "user";
    public static final String DEFAULT_USERS_RESOURCE = "/standin-users.properties";

    private static final AntPathMatcher MATCHER = new AntPathMatcher();
    private final Properties users = new Properties();

    public StandinUsers(Properties users) {
        this.users.putAll(users);
    }

    // Reads the users file; null reads the default one shipped in the stand-in's resources
    public static StandinUsers load(Path file) throws IOException {
        Properties properties = new Properties();
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        } else {
            try (InputStream input = StandinUsers.class.getResourceAsStream(DEFAULT_USERS_RESOURCE)) {
                if (input == null) {
                    throw new IOException("Missing resource " + DEFAULT_USERS_RESOURCE);
                }
                properties.load(input);
            }
        }
        return new StandinUsers(properties);
    }

    // An authenticated token (authorities: the user's roles) when the name and password match the users file
    public Optional<Authentication> authenticate(String name, String password) {
        String expected = users.getProperty("user." + name + ".password");
        if (expected == null || password == null || !MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
            return Optional.empty();
        }
        return Optional.of(authentication(name));
    }

    public Authentication systemAuthentication() {
        return authentication(SYSTEM_USER);
    }

    public boolean isAdmin(String name) {
        return SYSTEM_USER.equals(name) || Boolean.parseBoolean(users.getProperty("user." + name + ".admin", "false").trim());
    }

    // "admin" and "user" for an admin, "user" for everybody else
    public Set<String> getRoles(String name) {
        return isAdmin(name) ? Set.of(ROLE_ADMIN, ROLE_USER) : Set.of(ROLE_USER);
    }

    // An admin may do everything; another user what one of its "<action>:<pattern>" entries allows, the pattern
    // being an Ant pattern on the repository path ("generic-local/**" covers the repository and all inside it)
    public boolean isPermitted(String name, String action, String repoPath) {
        if (isAdmin(name)) {
            return true;
        }
        return getPermissions(name).stream()
                .map(permission -> permission.split(":", 2))
                .anyMatch(permission -> permission.length == 2 && permission[0].trim().equals(action)
                        && MATCHER.match(permission[1].trim(), repoPath));
    }

    public String currentUserName() {
        return Optional.ofNullable(SecurityContextHolder.getContext())
                .map(SecurityContext::getAuthentication)
                .map(Authentication::getName)
                .orElse(SYSTEM_USER);
    }

    private List<String> getPermissions(String name) {
        return Arrays.stream(users.getProperty("user." + name + ".permissions", "").split(","))
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    private Authentication authentication(String name) {
        return UsernamePasswordAuthenticationToken.authenticated(name, null,
                AuthorityUtils.createAuthorityList(getRoles(name).toArray(String[]::new)));
    }
}
