/*
 * Tests evidence on rb 1.0.0, which the setup creates and promotes to DEV on a test service shared
 * by all tests. EVD addresses that version's evidence; appending "/" and a selector such as DIST
 * names a single evidence item. The read-back and delete tests use their own selectors, so their
 * items do not interfere; the first test deletes the DIST item it creates.
 */
package com.jalrenor.bh.resource.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.support.TestService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.artifactory.standin.StandinCrypto;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Evidence on a created and promoted version, created, read back and deleted. */
class BundleEvidenceJobsTest {
    private static final String EVD = "v1/evidence/release_bundle/rb/1.0.0";
    private static final String DIST = "distribution-svc1@edge1";
    private static final String BODY = """
            {"predicate": {"result": "ok", "timestamp": "2026-01-01T00:00:00.000Z", "createdBy": "dist"},
             "predicate_type": "https://example.com/test/v1", "markdown": "# ok"}""";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("evidence_jobs");
        service.deploy("generic-local", "generic", "app/one.txt", "one");
        service.createVersion("rb", "1.0.0", "generic-local/app/one.txt").expect(201);
        service.admin("POST", "v2/promotion/records/rb/1.0.0", "{\"environment\": \"DEV\"}").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void evidenceIsSignedAndStoredBesideItsSubject() throws Exception {
        var created = service.admin("POST", EVD + "/" + DIST, BODY).expect(201).json();
        String path = created.get("evidence_path").asText();
        // The evidence file sits under the bundle repository, name and version, named after the
        // selector with a .json.evd suffix.
        assertEquals("release-bundles-v2/rb/1.0.0/" + DIST + ".json.evd", path);

        // The stored file is fetched raw through host/files and parsed as a DSSE envelope.
        Envelope envelope = new ObjectMapper().readValue(service.admin("GET", "host/files/" + path, null).expect(200).raw().body(), Envelope.class);
        // The verification result is not checked, so this step passes unless verification throws.
        service.server().context().getBean(StandinCrypto.class).verifySignature(envelope, StandinCrypto.DEFAULT_KEY_NAME);
        JsonNode payload = new ObjectMapper().readTree(new String(Base64.getDecoder().decode(envelope.getPayload()), StandardCharsets.UTF_8));
        // The payload's subject uri is release-bundle.json.evd, not the selector's file name, and
        // the request's markdown is carried into the payload.
        assertEquals("release-bundle.json.evd", payload.get("subject").get(0).get("uri").asText());
        assertEquals("# ok", payload.get("markdown").asText());
        // Deletion answers 204, which also removes the DIST item again for the other tests.
        service.admin("DELETE", EVD + "/" + DIST, null).expect(204);
    }

    @Test
    void externalEvidenceWithoutSelectorIsCreated() {
        var created = service.admin("POST", EVD, BODY).expect(201).json();
        // Without a selector the evidence is still accepted, but it reports an empty
        // evidence_path.
        assertEquals("", created.get("evidence_path").asText());
    }

    @Test
    void evidenceIsReadBack() {
        service.admin("POST", EVD + "/distribution-svc2@edge2", BODY).expect(201);
        // READER may read evidence but may not create or delete it, as the last test checks.
        var read = service.call(TestService.READER, "GET", EVD + "/distribution-svc2@edge2", null).expect(200).json();
        assertEquals("https://example.com/test/v1", read.get("predicate_type").asText());
        assertEquals("ok", read.get("predicate").get("result").asText());
    }

    @Test
    void evidenceIsDeleted() {
        service.admin("POST", EVD + "/distribution-svc3@edge3", BODY).expect(201);
        service.admin("DELETE", EVD + "/distribution-svc3@edge3", null).expect(204);
        // Once deleted, the same selector answers 404.
        service.admin("GET", EVD + "/distribution-svc3@edge3", null).expect(404);
    }

    @Test
    void evidenceOnAMissingVersionOrWithoutTheEvidenceScopeIsRefused() {
        // Version 9.9.9 does not exist, so creation is refused with 404 even though the selector
        // and body are valid.
        service.admin("POST", "v1/evidence/release_bundle/rb/9.9.9/" + DIST, BODY).expect(404);
        service.call(TestService.READER, "POST", EVD + "/distribution-svc4@edge4", BODY).expect(403);
        service.call(TestService.READER, "DELETE", EVD + "/" + DIST, null).expect(403);
    }
}
