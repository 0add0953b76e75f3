/*
 * Reads and creates signed extensions for a bundle version. Creation builds an extension holding
 * the bundle descriptor checksum and a caller payload, serializes it to snake_case JSON and signs
 * it into a DSSE envelope. The envelope is stored at the extension path only when the context is
 * persistent. Reading reverses this: the stored envelope is loaded, its base64 payload is decoded
 * and parsed, and the result can be converted to a caller-chosen type. Other methods list
 * extension files by name prefix, newest first, return an extension file's sha2 value, and prefix
 * unrecognised extension names with "custom-".
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleArtifact;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.model.extension.BundleExtension;
import com.jalrenor.bh.resource.model.request.extension.CreateExtensionRequest;
import com.jalrenor.bh.util.BundleConstants;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

/**
 * The constructor is generated by Lombok, with parameter names published through
 * ConstructorProperties in field order.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "cryptoDsseSignaturesService", "bundleDescriptorService", "bundleSignatureService", "bundlePathValidator"})))
public class BundleExtensionService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleSignatureService bundleSignatureService;
    private final BundlePathValidator bundlePathValidator;

    // Reads the full extension and then converts only its payload into the requested class, using
    // snake_case mapping.
    @NonNull
    public <T> T readExtensionPayload(@NonNull BundleExtensionContext ctx, @NonNull Class<T> clazz) throws BundleException {
        BundleExtension extension = readExtension(ctx);
        return BundleJsonUtils.convertSnakeCase(extension.getPayload(), clazz);
    }

    // In a DSSE envelope the payload is base64 text. It must be decoded to raw JSON bytes before
    // it is parsed as an extension.
    @NonNull
    public BundleExtension readExtension(@NonNull BundleExtensionContext ctx) throws BundleException {
        Envelope envelope = readExtensionSignature(ctx);
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        return BundleJsonUtils.readSnakeCase(rawPayload, BundleExtension.class);
    }

    @NonNull
    public Envelope readExtensionSignature(@NonNull BundleExtensionContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleExtensionPath(ctx);
        return bundleSignatureService.readSignature(repoPath);
    }

    // Returns the sha2 value from the stored file's info instead of reading and hashing the file
    // here.
    @NonNull
    public String getExtensionChecksum(@NonNull BundleExtensionContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleExtensionPath(ctx);
        return bridgeToArtifactory
                .getFileInfo(repoPath)
                .getSha2();
    }

    // Lists the files in the version's extensions directory and keeps those whose name starts with
    // the prefix. They are sorted by creation time in reverse, so the newest comes first.
    // List.copyOf fails if the bridge returns a null element.
    @NonNull
    public List<BundleArtifact> getExtensionFileInfos(@NonNull BundleVersionContext ctx, @NonNull String fileNamePrefix) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleExtensionsDirPath(ctx);
        List<BundleArtifact> artifacts = List.copyOf(bridgeToArtifactory.getChildFileInfos(repoPath));
        return artifacts
            .stream()
            .filter(artifact -> artifact.getName().startsWith(fileNamePrefix))
            .sorted(Comparator.comparing(BundleArtifact::getCreated).reversed())
            .toList();
    }

    // Converts the typed payload into a Map with snake_case keys, wraps it in a request and
    // delegates to the request overload. The returned envelope is discarded.
    public <T> void createExtensionWithSignature(@NonNull BundleExtensionCreateContext ctx, @NonNull T extensionPayload) {
        var payload = BundleJsonUtils.convertSnakeCase(extensionPayload, Map.class);
        var createExtReq = CreateExtensionRequest
                .builder()
                .payload(payload)
                .build();
        createExtensionWithSignature(ctx, createExtReq);
    }

    // The path must not already exist before the extension is built or signed. A non-persistent
    // context still gets the signed envelope back, but nothing is stored at the path.
    @NonNull
    public Envelope createExtensionWithSignature(@NonNull BundleExtensionCreateContext ctx, @NonNull CreateExtensionRequest request) {
        String repoPath = BundlePathUtils.buildBundleExtensionPath(ctx);
        bundlePathValidator.validatePathNonExistence(repoPath);
        BundleExtension extension = buildExtension(ctx, request);
        Envelope envelope = createExtensionSignature(ctx, extension);
        if (ctx.isPersistent()) {
            bundleSignatureService.storeSignature(repoPath, envelope);
        }
        return envelope;
    }

    // Ties the payload to its bundle by embedding the bundle descriptor checksum in the extension.
    @NonNull
    private BundleExtension buildExtension(@NonNull BundleExtensionCreateContext ctx, @NonNull CreateExtensionRequest request) throws BundleException {
        String checksum = bundleDescriptorService.getBundleDescriptorChecksum(ctx);
        return BundleExtension
                .builder()
                .releaseBundleChecksum(checksum)
                .payload(request.getPayload())
                .build();
    }

    // Signs the snake_case JSON bytes of the whole extension with the key named in the context,
    // under a fixed payload type string.
    @NonNull
    private Envelope createExtensionSignature(@NonNull BundleExtensionCreateContext ctx, @NonNull BundleExtension extension) throws BundleException {
        String keyName = ctx.getSigningKeyName();
        byte[] rawPayload = BundleJsonUtils.writeBytesSnakeCase(extension);
        return cryptoDsseSignaturesService.createSignature(keyName, "https://vendor.example/evidence/v1", rawPayload);
    }

    // Changes the context in place. A name that no entry of EXTENSION_PREFIXES begins gets
    // "custom-" in front; for example, "abc" becomes "custom-abc" when no listed prefix matches
    // it.
    public static void resolveExtensionName(@NonNull BundleExtensionBaseContext ctx) {
        // Extensions without a known prefix are treated as custom ones
        if (BundleConstants.EXTENSION_PREFIXES.stream().noneMatch(ctx.getExtension()::startsWith)) {
            ctx.setExtension("custom-" + ctx.getExtension());
        }
    }
}
