/*
 * Wraps an in-toto statement whose predicate is a BundlePredicate and reads bundle data out of it.
 * Jackson writes the manifest as the bare statement through the JsonValue field and reads it back
 * through the delegating creator, so the JSON carries no wrapper object. The getters reach into
 * the predicate for creation time, creator, service ID and origin, and getArtifacts turns each
 * subject into a BundleArtifact.
 */
package com.jalrenor.bh.model.manifest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * A release bundle manifest. Its JSON is the in-toto statement that is signed into the bundle's DSSE envelope.
 */
@Value
public class BundleManifest {
    @JsonValue
    InTotoStatement<BundlePredicate> statement;

    /**
     * Lombok NonNull rejects a null statement with NullPointerException, so the getters can
     * dereference it without checks.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public BundleManifest(@NonNull InTotoStatement<BundlePredicate> statement) {
        this.statement = statement;
    }

    /**
     * The bundle artifacts, one per subject of the statement.
     */
    @NonNull
    public List<BundleArtifact> getArtifacts() {
        // Subject order is kept and the returned list is unmodifiable; a subject without a digest
        // or annotations makes toArtifact throw NullPointerException.
        return statement.getSubjects().stream().map(BundleManifest::toArtifact).toList();
    }

    public String getCreated() {
        return statement.getPredicate().getTimestamp();
    }

    /**
     * Converts the predicate's ISO timestamp string to a long through
     * BundleDateTimeUtils.parseIsoDateTime; nothing is cached, so each call parses again.
     */
    public long getCreatedMillis() {
        return BundleDateTimeUtils.parseIsoDateTime(getCreated());
    }

    public String getCreatedBy() {
        return statement.getPredicate().getCreatedBy();
    }

    public String getServiceId() {
        return statement.getPredicate().getServiceId();
    }

    public BundleOrigin getOrigin() {
        return statement.getPredicate().getOrigin();
    }

    @NonNull
    private static BundleArtifact toArtifact(@NonNull ResourceDescriptor subject) {
        // The URI is first cleaned by clearBundleItemPath and then split into path and name, which
        // BundleArtifact.getPathAndName joins back.
        String pathAndName = BundlePathUtils.clearBundleItemPath(subject.getUri());
        ResourceAnnotations annotations = subject.getAnnotations();
        // Package name and version come from the annotations' name and version fields, and
        // properties are passed over as they are.
        return BundleArtifact.builder()
                .path(BundlePathUtils.splitPathFromName(pathAndName))
                .name(BundlePathUtils.splitNameFromPath(pathAndName))
                .sha256(subject.getDigest().getSha256())
                .size(annotations.getSize())
                .sourceRepoKey(annotations.getSourceRepoKey())
                .packageType(annotations.getPackageType())
                .packageName(annotations.getName())
                .packageVersion(annotations.getVersion())
                .packageArtifactRole(annotations.getArtifactRole())
                .properties(annotations.getProperties())
                .build();
    }
}
