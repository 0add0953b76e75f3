/*
 * Builds the list of signing keys offered for a release bundle, ordered and flagged for the
 * caller. The entry method works out the project key and the key configured for the bundle name.
 * It then sorts every key from the crypto keys service and turns each into a response element that
 * marks the associated key and at most one default key.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.resource.model.response.util.BundleSigningKeysResponse;
import com.jalrenor.bh.resource.model.response.util.element.BundleSigningKey;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoKeysService;

import jakarta.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectEntity;

@RequiredArgsConstructor
public class BundleGetSigningKeysCommand {

	private final CryptoKeysService cryptoKeysService;
	private final BundleConfigService bundleConfigService;
	private final BundleAccessService bundleAccessService;
	private final BundleSysConfigService bundleSysConfigService;

	/**
	 * Returns every key from the crypto keys service, none dropped. The bundle name is optional
	 * and only decides which key is marked associated and placed first.
	 */
	@NonNull
	public BundleSigningKeysResponse get(@NonNull ProjectRepositoryBaseContext ctx, @Nullable String bundleName)
			throws BundleException {

		// Resolve the bundle repository and project.
		BundleProjectUtils.resolveBundleRepoAndProject(ctx);

		// Resolve the Artifactory project key and the key-pair associated with the bundle name
		String projectKey = resolveProjectKey(ctx);
		String associatedKey = resolveAssociatedKeyPair(ctx, bundleName);

		// Get all available signing keys and sort the list
		List<CryptoKeyPairName> keyPairs = cryptoKeysService.getKeys().stream()
				.sorted((kp1, kp2) -> compareCryptoKeys(kp1, kp2, associatedKey, projectKey)).toList();

		// Build BundleSigningKey list
		List<BundleSigningKey> cryptoKeys = buildBundleSigningKeys(keyPairs, associatedKey, projectKey);
		return BundleSigningKeysResponse.builder()
				.signingKeys(cryptoKeys)
				.build();
	}

	/**
	 * Prefers a non-blank project key on the context, otherwise the project that owns the
	 * repository, and otherwise the literal "default", so the result is never null; a blank
	 * project key with an unowned repository yields "default".
	 */
	@NonNull
	private String resolveProjectKey(@NonNull ProjectRepositoryBaseContext ctx) {
		String projectKey = ctx.getProjectKey();
		String repoKey = ctx.getRepositoryKey();
		return StringUtils.isNotBlank(projectKey)
				? projectKey
				: bundleAccessService.getProjectByReleaseBundleRepoKey(repoKey)
						.map(ProjectEntity::getProjectKey)
						.orElse("default");
	}

	/**
	 * Gives the key configured for this bundle name and repository, or an empty string when the
	 * name is null or nothing is configured; the filter and get flatten the nested Optional from
	 * the config service.
	 */
	@NonNull
	private String resolveAssociatedKeyPair(@NonNull ProjectRepositoryBaseContext ctx, @Nullable String bundleName) {
		String repoKey = ctx.getRepositoryKey();
		return Optional.ofNullable(bundleName)
						.map(n -> bundleConfigService.getAssociatedSigningKey(bundleName, repoKey))
						.filter(Optional::isPresent)
						.map(Optional::get)
						.orElse(StringUtils.EMPTY);
	}

	/**
	 * Ranks in tiers: associated key, then the project default, then the global default, then by
	 * name. With keys a and b and associated key b, comparing (a, b) returns 1, so b sorts first.
	 */
	private int compareCryptoKeys(@NonNull CryptoKeyPairName keyPair1, @NonNull CryptoKeyPairName keyPair2,
			@Nullable String associatedKey, @Nullable String projectKey) {
		if (keyPair1.getName().equals(associatedKey)) {
			return -1;
		}
		if (keyPair2.getName().equals(associatedKey)) {
			return 1;
		}
		if (isDefaultProjectCryptoKey(keyPair1, projectKey)) {
			return -1;
		}
		if (isDefaultProjectCryptoKey(keyPair2, projectKey)) {
			return 1;
		}
		if (isDefaultGlobalCryptoKey(keyPair1)) {
			return -1;
		}
		if (isDefaultGlobalCryptoKey(keyPair2)) {
			return 1;
		}
		return keyPair1.getName().compareTo(keyPair2.getName());
	}

	/**
	 * Flags only the first default met in sorted order, so the project default, which sorts ahead
	 * of the global default, takes the flag unless the associated key is itself a default. Flags
	 * are true or null, never false.
	 */
	@NonNull
	private List<BundleSigningKey> buildBundleSigningKeys(@NonNull List<CryptoKeyPairName> keyPairs,
			@Nullable String associatedKey, @Nullable String projectKey) {
		boolean defaultKeyAssigned = false;
		List<BundleSigningKey> cryptoKeys = new LinkedList<>();
		for (CryptoKeyPairName keyPair : keyPairs) {
			boolean isDefault = !defaultKeyAssigned && isDefaultCryptoKey(keyPair, projectKey);
			cryptoKeys.add(buildBundleCryptoKey(keyPair, associatedKey, isDefault ? true : null));
			defaultKeyAssigned |= isDefault;
		}
		return cryptoKeys;
	}

	@NonNull
	private BundleSigningKey buildBundleCryptoKey(
			@NonNull CryptoKeyPairName keyPair, @Nullable String associatedKey, @Nullable Boolean isDefault) {
		Boolean isAssociated = keyPair.getName().equals(associatedKey) ? true : null;
		return BundleSigningKey.builder()
				.name(keyPair.getName())
				.type(keyPair.getType())
				.isAssociated(isAssociated)
				.isDefault(isDefault)
				.build();
	}

	private boolean isDefaultCryptoKey(@NonNull CryptoKeyPairName keyPair, @Nullable String projectKey) {
		return isDefaultProjectCryptoKey(keyPair, projectKey) || isDefaultGlobalCryptoKey(keyPair);
	}

	/**
	 * Looks the project key up in the configured map of per-project default key names; a null
	 * project key or a project with no entry gives false.
	 */
	private boolean isDefaultProjectCryptoKey(@NonNull CryptoKeyPairName keyPair, @Nullable String projectKey) {
		return Optional.ofNullable(projectKey)
					.map(pKey -> bundleSysConfigService.getDefaultProjectSigningKeyNames().get(pKey))
					.map(key -> keyPair.getName().equals(key))
					.orElse(false);
	}

	private boolean isDefaultGlobalCryptoKey(@NonNull CryptoKeyPairName keyPair) {
		return keyPair.getName().equals(bundleSysConfigService.getDefaultSigningKeyName());
	}
}
