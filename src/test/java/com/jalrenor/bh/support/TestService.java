package com.jalrenor.bh.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.artifactory.standin.StandinServer;
import org.artifactory.standin.StandinSettings;

/**
 * The service started in-process the way the start command does it (StandinServer), on a fresh test database, a
 * temporary data folder and a free port, with a small HTTP client that calls it as one of the users of the
 * stand-in's default users file (admin, reader; both with the password "password").
 */
public final class TestService implements AutoCloseable {
    public static final String ADMIN = "admin";
    public static final String READER = "reader";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final StandinServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    private TestService(StandinServer server) {
        this.server = server;
    }

    /** Starts the service on a fresh database named bh_test_{name}; extra settings as key, value pairs. */
    public static TestService start(String name, String... settings) {
        try {
            // The database is dropped and created again, so starting twice with one name loses the
            // first run's data unless db.url is overridden.
            TestDatabase.create("bh_test_" + name);
            Properties properties = new Properties();
            properties.setProperty("db.url", TestDatabase.url("bh_test_" + name));
            properties.setProperty("db.user", TestDatabase.user());
            properties.setProperty("db.password", TestDatabase.password());
            // The settings below are applied after these, so they can override any of them.
            properties.setProperty("data.dir", Files.createTempDirectory("bh-" + name).toString());
            // Port 0 lets the system pick a free port; the socket is closed before the server
            // binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                properties.setProperty("server.port", String.valueOf(socket.getLocalPort()));
            }
            // Read as key, value pairs; a trailing key without a value is ignored.
            for (int i = 0; i + 1 < settings.length; i += 2) {
                properties.setProperty(settings[i], settings[i + 1]);
            }
            StandinServer server = StandinServer.start(new StandinSettings(properties));
            // the API answers 409 while the start-up migrations run
            BundleMigrationConfig migrations = server.context().getBean(BundleMigrationConfig.class);
            // Waits up to 300 × 100 ms = 30 s. Past that it returns anyway, and calls may then get
            // 409.
            for (int i = 0; i < 300 && migrations.getMigrationStatus() != BundleMigrationStatus.COMPLETED; i++) {
                Thread.sleep(100);
            }
            return new TestService(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Starts it as {@link #start} does, with a users file of the admin and one plain user with those permissions. */
    public static TestService startWithUser(String name, String user, String permissions) {
        try {
            Path users = Files.createTempFile("users", ".properties");
            // The admin entry is written too, so admin() still works with this file.
            Files.writeString(users, """
                    user.admin.password=password
                    user.admin.admin=true
                    user.%s.password=password
                    user.%s.permissions=%s
                    """.formatted(user, user, permissions));
            return start(name, "users.file", users.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public StandinServer server() {
        return server;
    }

    /** Calls the API as that user (null: no credentials); path relative to the API prefix, body JSON or null. */
    public Response call(String user, String method, String path, String body) {
        // The path is resolved against the base URI, so it must not start with '/'. The JSON
        // content type is sent even when the body is plain file content.
        HttpRequest.Builder request = HttpRequest.newBuilder(server.baseUri().resolve(path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            // Every user's password is "password".
            String credentials = user + ":password";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return new Response(http.send(request.build(), HttpResponse.BodyHandlers.ofString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public Response admin(String method, String path, String body) {
        return call(ADMIN, method, path, body);
    }

    /** Creates a bundle version from deployed files as the admin; the answer. */
    public Response createVersion(String name, String version, String... repoPaths) {
        StringBuilder artifacts = new StringBuilder();
        for (String repoPath : repoPaths) {
            // Each path becomes one artifact object, separated by ", "; with no paths the array is
            // empty.
            artifacts.append(artifacts.isEmpty() ? "" : ", ").append("{\"path\": \"").append(repoPath).append("\"}");
        }
        return admin("POST", "v2/release_bundle", """
                {"release_bundle_name": "%s", "release_bundle_version": "%s", "source_type": "artifacts",
                 "source": {"artifacts": [%s]}}""".formatted(name, version, artifacts));
    }

    /** Creates a repository and deploys files into it as the admin, through the host's own calls. */
    public void deploy(String repoKey, String packageType, String... pathsAndContents) {
        // The status isn't checked, so this goes on whatever the host answers here. The files then
        // go in as path, content pairs.
        admin("PUT", "host/repositories/" + repoKey + "?packageType=" + packageType + "&repoType=LOCAL", null);
        for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
            admin("PUT", "host/files/" + repoKey + "/" + pathsAndContents[i], pathsAndContents[i + 1]).expect(201);
        }
    }

    /** Attaches evidence (an unsigned DSSE envelope of an in-toto statement) to a stored file, through the host's call. */
    public Response attachEvidence(String repoPath) {
        String statement = "{\"_type\": \"https://in-toto.io/Statement/v1\", \"predicateType\": \"https://example.com/test/v1\"}";
        // The statement is base64-encoded into the payload; the signatures array is empty.
        return admin("POST", "host/evidence/" + repoPath, "{\"payloadType\": \"application/vnd.in-toto+json\", \"payload\": \""
                + Base64.getEncoder().encodeToString(statement.getBytes(StandardCharsets.UTF_8)) + "\", \"signatures\": []}");
    }

    /** Creates a generic local repository of that environment as the admin, through the host's own call. */
    public void repository(String key, String environment) {
        // Expects 201, so a key that is already in use fails the test.
        admin("PUT", "host/repositories/" + key,
                "{\"packageType\": \"generic\", \"repoType\": \"LOCAL\", \"environments\": [\"" + environment + "\"]}")
                .expect(201);
    }

    @Override
    public void close() {
        server.close();
    }

    public record Response(HttpResponse<String> raw) {
        public int status() {
            return raw.statusCode();
        }

        public JsonNode json() {
            try {
                return JSON.readTree(raw.body());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Fails with the answer's body when the status isn't the one expected. */
        public Response expect(int status) {
            if (raw.statusCode() != status) {
                // The body is included to show why the host refused.
                throw new AssertionError("Expected " + status + " but got " + raw.statusCode() + ": " + raw.body());
            }
            // Returned so that json() or raw() can follow.
            return this;
        }
    }
}
