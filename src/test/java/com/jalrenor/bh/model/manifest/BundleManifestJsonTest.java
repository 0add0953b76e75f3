/*
 * Checks that a bundle manifest, which wraps an in-toto statement, turns into the same JSON
 * whether it is written as a draft or as the payload that gets signed. It also checks that both
 * forms read back to an equal manifest. One fixture built by manifest() feeds all four tests: its
 * statement's JSON layout, its round trip through a DSSE envelope and through plain bytes, the
 * artifact fields derived from its subject, and the round trip of its predicate sources through
 * snake_case text.
 */
package com.jalrenor.bh.model.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceArtifact;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleSourceUtils;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Set;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.junit.jupiter.api.Test;

/**
 * The bundle manifest is the in-toto statement that is signed (and, for drafts, stored unsigned): both forms
 * must have the in-toto JSON shape and read back to the same manifest.
 */
class BundleManifestJsonTest {
    /**
     * Sixty-four hex characters, the length of a SHA-256 hex digest. The same value is used for
     * the source artifact and for the subject digest, so the two stay consistent.
     */
    private static final String SHA256 = "a".repeat(64);

    /**
     * Builds a minimal but complete manifest. It has one ARTIFACTS source with id 1 holding one
     * artifact, a draft predicate pointing at that source, and one subject whose annotations carry
     * source id 1 back to that source.
     */
    private static BundleManifest manifest() {
        BundlePredicateSource source = BundlePredicateSource.builder()
                .sourceId(1)
                .sourceType(BundleSourceType.ARTIFACTS)
                .artifacts(List.of(BundlePredicateSourceArtifact.builder().path("generic-local/dir/app.jar").sha256(SHA256).build()))
                .build();
        // The timestamp is the value that getCreatedMillis later turns into epoch milliseconds.
        // draft(true) marks this as the unsigned form.
        BundlePredicate predicate = BundlePredicate.builder()
                .timestamp("2025-01-02T03:04:05.678Z")
                .createdBy("admin")
                .serviceId("jfrt@01")
                .origin(BundleOrigin.RLM)
                .draft(true)
                .sources(List.of(source))
                .filters(BundleSourceFilters.builder().build())
                .build();
        // The uri, the digest and the annotations together are all that
        // manifestListsItsArtifactsAndCreation reads back as a BundleArtifact.
        ResourceDescriptor subject = ResourceDescriptor.builder()
                .uri("artifacts/generic/dir/app.jar")
                .digest(new Digest(SHA256))
                .annotations(ResourceAnnotations.builder()
                        .packageType("generic")
                        .sourceRepoKey("generic-local")
                        .artifactRole(PackageArtifactRole.STANDALONE)
                        .size(42L)
                        .properties(List.of(BundleArtifactProperty.from("color", List.of("blue"))))
                        .sourceIds(Set.of(1))
                        .build())
                .build();
        return new BundleManifest(InTotoStatement.<BundlePredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .predicateType("https://jalrenor.com/evidence/release-bundle/v1")
                .predicate(predicate)
                .subjects(List.of(subject))
                .build());
    }

    @Test
    void manifestSerialisesToTheInTotoStatementItSigns() throws Exception {
        BundleManifest manifest = manifest();
        // Writes the wrapper and then the bare statement. Equal bytes mean the stored draft is
        // exactly the payload that would be signed, with no wrapper fields added.
        byte[] draft = BundleJsonUtils.writeBytesCamelCase(manifest);
        byte[] signed = BundleJsonUtils.writeBytesCamelCase(manifest.getStatement());
        assertArrayEquals(signed, draft);

        JsonNode json = new ObjectMapper().readTree(signed);
        // The layout mixes naming styles even though the writer is the camelCase one. The
        // statement keys are "_type", "predicateType" and a singular "subject" array. Annotation
        // keys are snake_case (package_type, source_ids), while predicate keys stay camelCase
        // (createdBy, sourceType).
        assertEquals("https://in-toto.io/Statement/v1", json.get("_type").asText());
        assertEquals("https://jalrenor.com/evidence/release-bundle/v1", json.get("predicateType").asText());
        JsonNode subject = json.get("subject").get(0);
        assertEquals("artifacts/generic/dir/app.jar", subject.get("uri").asText());
        assertEquals(SHA256, subject.get("digest").get("sha256").asText());
        assertEquals("generic", subject.get("annotations").get("package_type").asText());
        assertEquals(1, subject.get("annotations").get("source_ids").get(0).asInt());
        assertEquals("admin", json.get("predicate").get("createdBy").asText());
        assertEquals("ARTIFACTS", json.get("predicate").get("sources").get(0).get("sourceType").asText());
        // No "markdown" key may appear in the written JSON.
        assertFalse(json.has("markdown"));
    }

    @Test
    void signedAndDraftManifestsReadBackEqual() {
        BundleManifest manifest = manifest();
        byte[] payload = BundleJsonUtils.writeBytesCamelCase(manifest.getStatement());
        // An envelope with an empty signature list is enough for parseBundleManifest, which only
        // needs the base64 in-toto payload to rebuild the manifest.
        Envelope envelope = Envelope.builder()
                .payloadType("application/vnd.in-toto+json")
                .payload(DsseUtils.encodeBase64(payload))
                .signatures(List.of())
                .build();
        assertEquals(manifest, BundleEnvelopeUtils.parseBundleManifest(envelope));

        byte[] draft = BundleJsonUtils.writeBytesCamelCase(manifest);
        // The unsigned draft bytes must also read back through readCamelCase to an equal manifest.
        assertEquals(manifest, BundleJsonUtils.readCamelCase(new ByteArrayInputStream(draft), BundleManifest.class));
    }

    @Test
    void manifestListsItsArtifactsAndCreation() {
        BundleManifest manifest = manifest();
        // The expected epoch milliseconds are the predicate timestamp converted, with its .678
        // fraction kept as the last three digits.
        assertEquals(1735787045678L, manifest.getCreatedMillis());
        assertEquals(BundleOrigin.RLM, manifest.getOrigin());
        BundleArtifact artifact = manifest.getArtifacts().getFirst();
        // The subject uri "artifacts/generic/dir/app.jar" is expected to come out as path "dir"
        // and name "app.jar", which join back to "dir/app.jar". The repository key comes from the
        // annotations, not from the uri.
        assertEquals("dir", artifact.getPath());
        assertEquals("app.jar", artifact.getName());
        assertEquals("dir/app.jar", artifact.getPathAndName());
        assertEquals(SHA256, artifact.getSha256());
        assertEquals(42L, artifact.getSize());
        assertEquals("generic-local", artifact.getSourceRepoKey());
        assertEquals(PackageArtifactRole.STANDALONE, artifact.getPackageArtifactRole());
    }

    @Test
    void recordedSourcesReadBackEqual() {
        // The sources are stored with the record as JSON text and parsed back (distinct ones only)
        List<BundlePredicateSource> sources = manifest().getStatement().getPredicate().getSources();
        // The sources are written snake_case here, unlike the camelCase manifest, so
        // parseBundleSources must read that style.
        String json = BundleJsonUtils.writeJsonSnakeCase(sources);
        List<BundlePredicateSource> parsed = BundleSourceUtils.parseBundleSources(json);
        assertEquals(sources, parsed);
        // upstreamSourceIds was never set in the fixture, and it must come back as an empty
        // collection rather than null.
        assertTrue(parsed.getFirst().getUpstreamSourceIds().isEmpty());
    }
}
