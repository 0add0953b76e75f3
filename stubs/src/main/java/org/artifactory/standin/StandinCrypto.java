// Stand-in for the host: its signing keys and DSSE signatures. Key pairs (EC P-256) are generated with
// java.security and kept under <data folder>/keys/<name>.properties; a DSSE signature is SHA256withECDSA over
// PAE(payloadType, payload), its keyid being the key pair's name.
package org.artifactory.standin;

import com.jalrenor.bh.acl.consumer.model.CryptoKeyPair;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import com.jalrenor.cs.service.CryptoKeysService;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

@Slf4j
public class StandinCrypto implements CryptoKeysService, CryptoDsseSignaturesService {
    public static final String DEFAULT_KEY_NAME = "default-signing-key";
    private static final String KEY_TYPE = "EC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final Pattern KEY_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final Path keysDir;

    public StandinCrypto(StandinSettings settings) {
        this.keysDir = settings.getDataDir().resolve("keys");
        StandinStorage.io(() -> Files.createDirectories(keysDir));
    }

    @Override
    public synchronized CryptoKeyPair getOrCreateDefaultKeyPair() {
        if (findKey(DEFAULT_KEY_NAME).isEmpty()) {
            createKeyPair(DEFAULT_KEY_NAME);
        }
        return new CryptoKeyPair(DEFAULT_KEY_NAME);
    }

    @Override
    public CryptoKeyPairName getKey(String keyId) {
        Properties key = loadKey(keyId);
        return new CryptoKeyPairName(key.getProperty("name"), key.getProperty("type"));
    }

    @Override
    public Collection<CryptoKeyPairName> getKeys() {
        return StandinStorage.io(() -> {
            try (Stream<Path> files = Files.list(keysDir)) {
                return files.map(file -> file.getFileName().toString())
                        .filter(name -> name.endsWith(".properties"))
                        .map(name -> StringUtils.removeEnd(name, ".properties"))
                        .sorted()
                        .map(this::getKey)
                        .toList();
            }
        });
    }

    // The stand-in's keys don't expire: a key pair is valid when it exists
    @Override
    public void validateKeyPair(String keyPairName, boolean blockIfExpired) {
        loadKey(keyPairName);
    }

    @Override
    public CryptoKeyPair getKeyPair(String keyId) {
        return new CryptoKeyPair(loadKey(keyId).getProperty("name"));
    }

    @Override
    public Envelope createSignature(String keyName, String payloadType, byte[] payload) {
        Properties key = loadKey(keyName);
        try {
            java.security.Signature signer = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(privateKey(key));
            signer.update(DsseUtils.pae(payloadType, payload));
            return Envelope.builder()
                    .payloadType(payloadType)
                    .payload(DsseUtils.encodeBase64(payload))
                    .signatures(List.of(Signature.builder()
                            .keyid(key.getProperty("name"))
                            .sig(DsseUtils.encodeBase64(signer.sign()))
                            .build()))
                    .build();
        } catch (GeneralSecurityException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to sign with key: %s", keyName);
        }
    }

    @Override
    public void verifySignature(Envelope envelope, String trustedKeyAlias) {
        verify(loadKey(trustedKeyAlias), envelope);
    }

    @Override
    public void verifySignature(CryptoKeyPair keyPair, Envelope envelope) {
        verify(loadKey(keyPair.getName()), envelope);
    }

    // Passes when a signature of the envelope made with this key (its keyid is the key's name, or none) verifies
    private void verify(Properties key, Envelope envelope) {
        String name = key.getProperty("name");
        try {
            PublicKey publicKey = publicKey(key);
            byte[] pae = DsseUtils.pae(envelope.getPayloadType(), DsseUtils.decodeBase64(envelope.getPayload()));
            for (Signature signature : Optional.ofNullable(envelope.getSignatures()).orElse(List.of())) {
                if (StringUtils.isNotEmpty(signature.getKeyid()) && !name.equals(signature.getKeyid())) {
                    continue;
                }
                java.security.Signature verifier = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
                verifier.initVerify(publicKey);
                verifier.update(pae);
                if (verifier.verify(DsseUtils.decodeBase64(signature.getSig()))) {
                    return;
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw BundleExceptionFactory.buildForbiddenException(e, "Failed to verify the signature with key: %s", name);
        }
        throw BundleExceptionFactory.buildForbiddenException("No valid signature made with key: %s", name);
    }

    private void createKeyPair(String name) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_TYPE);
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            Properties key = new Properties();
            key.setProperty("name", name);
            key.setProperty("type", KEY_TYPE);
            key.setProperty("public", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            key.setProperty("private", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
            StandinStorage.io(() -> {
                try (Writer writer = Files.newBufferedWriter(keysDir.resolve(name + ".properties"))) {
                    key.store(writer, "Stand-in host signing key " + name);
                }
                return key;
            });
            log.info("Created signing key pair: {}", name);
        } catch (GeneralSecurityException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to create key pair: %s", name);
        }
    }

    private Properties loadKey(String name) {
        return findKey(name).orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Signing key not found: %s", name));
    }

    private Optional<Properties> findKey(String name) {
        if (name == null || !KEY_NAME.matcher(name).matches() || !Files.isRegularFile(keysDir.resolve(name + ".properties"))) {
            return Optional.empty();
        }
        return Optional.of(StandinStorage.io(() -> {
            try (Reader reader = Files.newBufferedReader(keysDir.resolve(name + ".properties"))) {
                Properties key = new Properties();
                key.load(reader);
                return key;
            }
        })).filter(key -> Objects.equals(name, key.getProperty("name")));
    }

    private static PrivateKey privateKey(Properties key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_TYPE)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.getProperty("private"))));
    }

    private static PublicKey publicKey(Properties key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_TYPE)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getProperty("public"))));
    }
}
