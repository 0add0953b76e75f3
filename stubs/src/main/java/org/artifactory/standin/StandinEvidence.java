// Stand-in for the host: evidence, kept beside its subject as DSSE envelope files in the subject repository's
// .evidence folder: <repoKey>/.evidence/<sha256 hex of the subject path>/<subject sha256>/<predicate slug>-<uuid>.json,
// with the properties "evidence.subject.path" and "evidence.created-by" (as the module stores its own evidence).
// A search answers {"evidence": [...]} in snake_case; each signature is verified with the host's keys.
package org.artifactory.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

import static org.artifactory.standin.StandinStorage.relativePath;
import static org.artifactory.standin.StandinStorage.repoKey;

class StandinEvidence {
    static final String SUBJECT_PATH = "evidence.subject.path";
    static final String CREATED_BY = "evidence.created-by";

    private final StandinStorage storage;
    private final StandinCrypto crypto;
    private final StandinUsers users;
    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    StandinEvidence(StandinStorage storage, StandinCrypto crypto, StandinUsers users) {
        this.storage = storage;
        this.crypto = crypto;
        this.users = users;
    }

    String create(String subjectRepoPath, InputStream envelopeJson) {
        StandinStorage.Item subject = storage.getItem(subjectRepoPath);
        if (subject.folder()) {
            throw BundleExceptionFactory.buildBadRequestException("Evidence subject is not a file: %s", subjectRepoPath);
        }
        byte[] raw;
        Envelope envelope;
        try {
            raw = envelopeJson.readAllBytes();
            envelope = mapper.readValue(raw, Envelope.class);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid evidence envelope: %s", e.getMessage());
        }
        String slug = slug(payload(envelope).path("predicateType").asText(""));
        String path = folder(subject.repoPath(), subject.sha256()) + "/" + slug + "-" + UUID.randomUUID() + ".json";
        storage.store(path, new ByteArrayInputStream(raw));
        storage.setProperties(path, Map.of(SUBJECT_PATH, List.of(relativePath(subject.repoPath())),
                CREATED_BY, List.of(users.currentUserName())));
        return path;
    }

    boolean has(String subjectRepoPath, String sha256) {
        String path = StandinStorage.normalize(subjectRepoPath);
        return !storage.files(folder(path, sha256)).isEmpty();
    }

    // The evidence of the subjects at path/name in the repository (name empty: of all subjects under path)
    byte[] search(String repoKey, String path, String name) {
        String subjectPath = StringUtils.isEmpty(name) ? StringUtils.strip(path, "/") + "/" : joinPath(path, name);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String file : storage.files(repoKey + "/.evidence")) {
            StandinStorage.Item item = storage.getItem(file);
            String subject = item.properties().getOrDefault(SUBJECT_PATH, List.of("")).getFirst();
            if (StringUtils.isEmpty(name) ? subject.startsWith(subjectPath) : subject.equals(subjectPath)) {
                found.add(describe(item, subject));
            }
        }
        try {
            return mapper.writeValueAsBytes(Map.of("evidence", found));
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to write evidence search result");
        }
    }

    private Map<String, Object> describe(StandinStorage.Item item, String subject) {
        Envelope envelope;
        try (InputStream input = storage.open(item.repoPath())) {
            envelope = mapper.readValue(input, Envelope.class);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Unreadable evidence: %s", item.repoPath());
        }
        String predicateType = payload(envelope).path("predicateType").asText(null);
        String keyId = Optional.ofNullable(envelope.getSignatures()).orElse(List.of()).stream()
                .map(Signature::getKeyid).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("uri", item.repoPath());
        evidence.put("repository", repoKey(item.repoPath()));
        evidence.put("path", subject);
        evidence.put("name", item.getName());
        evidence.put("sha256", item.sha256());
        evidence.put("predicate_type", predicateType);
        evidence.put("predicate_slug", predicateType == null ? null : slug(predicateType));
        evidence.put("created_at", Instant.ofEpochMilli(item.created()).toString());
        evidence.put("created_by", item.properties().getOrDefault(CREATED_BY, List.of("")).getFirst());
        evidence.put("verified", keyId != null && verifies(envelope, keyId));
        evidence.put("signing_key", keyId == null ? null : Map.of("alias", keyId));
        return evidence;
    }

    private boolean verifies(Envelope envelope, String keyId) {
        try {
            crypto.verifySignature(envelope, keyId);
            return true;
        } catch (BundleException e) {
            return false;
        }
    }

    private JsonNode payload(Envelope envelope) {
        try {
            return mapper.readTree(DsseUtils.decodeBase64(StringUtils.defaultString(envelope.getPayload())));
        } catch (IOException | IllegalArgumentException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid evidence payload");
        }
    }

    // The last path element of the predicate type that is not a version ("https://x/evidence/foo/v1" -> "foo")
    private static String slug(String predicateType) {
        String[] segments = StringUtils.strip(predicateType, "/").split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            if (!segments[i].matches("v\\d+(\\.\\d+)*") && !segments[i].isBlank()) {
                return segments[i].replaceAll("[^A-Za-z0-9._-]", "-");
            }
        }
        return "evidence";
    }

    private static String folder(String subjectRepoPath, String sha256) {
        return String.join("/", repoKey(subjectRepoPath), ".evidence",
                DigestUtils.sha256Hex(relativePath(subjectRepoPath)), sha256);
    }

    private static String joinPath(String path, String name) {
        String folder = StringUtils.strip(path, "/");
        return StringUtils.isEmpty(folder) ? name : folder + "/" + name;
    }
}
