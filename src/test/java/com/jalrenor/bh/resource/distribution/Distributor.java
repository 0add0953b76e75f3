/*
 * Plays the distributing side of a release bundle distribution against a TestService. The
 * constructor deploys two generic files. open creates a source version from them and posts an
 * open-transaction request carrying that version's manifest, the mapping hash and the target
 * repository type. deploy writes the files under the distribution repository path, and close posts
 * a payload that names the bundle signature and the mapping, signed by the server's own DSSE
 * service. distribute runs open, deploy and close in that order, then polls the received version's
 * status.
 */
package com.jalrenor.bh.resource.distribution;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrenor.bh.support.TestService;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/** Plays the distributing side against the service: a source version created, its transaction opened, its files deployed, closed. */
final class Distributor {
    /**
     * Keyed by repository type, then source path to target path; close sends it as targetsMapping
     * while open sends the hash of the literal below, so a path changed here without that literal
     * leaves the two requests describing different mappings.
     */
    static final Map<String, Map<String, String>> MAPPING = Map.of("generic",
            Map.of("app/one.txt", "generic-target/app/one.txt", "app/two.txt", "generic-target/app/two.txt"));
    // the distributing side's hash of the mapping: SHA-256 of its JSON, keys sorted
    private static final String MAPPING_SHA256 = DigestUtils.sha256Hex("""
            {"generic":{"app/one.txt":"generic-target/app/one.txt","app/two.txt":"generic-target/app/two.txt"}}""");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final TestService service;

    Distributor(TestService service) {
        this.service = service;
        // Both paths named by open's createVersion come from this deploy, so a Distributor must
        // exist before any open.
        service.deploy("generic-local", "generic", "app/one.txt", "one", "app/two.txt", "two");
    }

    /** Creates the source version and opens its transaction; the answer of the open call. */
    TestService.Response open(String name, String version) {
        // The created version is what writes the release-bundle.json.evd that manifest, and so
        // signature, read afterwards.
        service.createVersion(name, version, "generic-local/app/one.txt", "generic-local/app/two.txt").expect(201);
        // The envelope sent is the manifest file's raw body, unparsed.
        ObjectNode body = request(name, version)
                .put("envelope", manifest(name, version).raw().body())
                .put("auto_create_missing_repos", true)
                .put("targets_mapping_sha256", MAPPING_SHA256);
        // Declares generic-target, the repository every target path in MAPPING starts with, as
        // generic, the same type the mapping is keyed by.
        body.putObject("target_repositories_to_repository_type").put("generic-target", "generic");
        return service.admin("POST", "v2/release_bundle/distribution/open_transaction", body.toString());
    }

    /** Deploys the version's files into the distribution repository as the distributing side does. */
    void deploy(String name, String version, String contentOfOne) {
        String prefix = "host/files/release-bundles-v2-jfds/" + name + "/" + version + "/artifacts/generic/app/";
        // contentOfOne lets a caller deploy content for one.txt other than the source's "one";
        // distribute passes "one", while two.txt always gets "two".
        service.admin("PUT", prefix + "one.txt", contentOfOne).expect(201);
        service.admin("PUT", prefix + "two.txt", "two").expect(201);
    }

    /** Closes the transaction with a path mapping signed for the given release bundle signature. */
    TestService.Response close(String name, String version, String releaseBundleSignature) {
        ObjectNode mapping = JSON.createObjectNode().put("releaseBundleSignature", releaseBundleSignature);
        mapping.set("targetsMapping", JSON.valueToTree(MAPPING));
        // Signs with the server's own default-signing-key fetched from its Spring context, over
        // the UTF-8 bytes of the mapping JSON.
        var envelope = service.server().context().getBean(CryptoDsseSignaturesService.class).createSignature(
                "default-signing-key", "application/vnd.in-toto+json", mapping.toString().getBytes(StandardCharsets.UTF_8));
        ObjectNode body = request(name, version).put("distributed_by", "admin");
        // Only the first signature of the created envelope is copied into the request.
        body.putObject("envelope").put("payloadType", envelope.getPayloadType()).put("payload", envelope.getPayload())
                .putArray("signatures").addObject().put("keyid", envelope.getSignatures().get(0).getKeyid())
                .put("sig", envelope.getSignatures().get(0).getSig());
        return service.admin("POST", "v2/release_bundle/distribution/close_transaction", body.toString());
    }

    /**
     * The signature of the source version's manifest, read from its first signatures entry, which
     * distribute hands to close.
     */
    String signature(String name, String version) {
        return manifest(name, version).json().get("signatures").get(0).get("sig").asText();
    }

    /** The whole distribution, waiting until the received version's targets are promoted. */
    void distribute(String name, String version) {
        open(name, version).expect(201);
        deploy(name, version, "one");
        close(name, version, signature(name, version)).expect(200);
        // Success is awaited on the received version, not on the close answer, since completion
        // arrives later.
        awaitStatus("v2/release_bundle/received/" + name + "/" + version + "/status", "COMPLETED");
    }

    /**
     * Polls up to 100 times, 100 ms apart, and returns the first answer whose status matches; fail
     * throws, so its return only satisfies the compiler.
     */
    JsonNode awaitStatus(String path, String status) {
        for (int i = 0; i < 100; i++) {
            JsonNode answer = service.admin("GET", path, null).json();
            // path() yields a missing node whose text is empty, so an answer without status keeps
            // polling rather than throwing.
            if (status.equals(answer.path("status").asText())) {
                return answer;
            }
            sleep();
        }
        return fail("No status " + status + " at " + path);
    }

    private TestService.Response manifest(String name, String version) {
        return service.admin("GET", "host/files/release-bundles-v2/" + name + "/" + version + "/release-bundle.json.evd", null)
                .expect(200);
    }

    private ObjectNode request(String name, String version) {
        return JSON.createObjectNode().put("release_bundle_name", name).put("release_bundle_version", version);
    }

    static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; later Thread.sleep calls then throw at once, so
            // awaitStatus keeps polling with no pause.
            Thread.currentThread().interrupt();
        }
    }
}
