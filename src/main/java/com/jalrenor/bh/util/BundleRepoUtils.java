package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleRepoUtils {

    /**
     * Returns the default suffix for bundle repository names (per project).
     */
    @NonNull
    public static String getBundleRepoSuffix() {
        // The result depends on the current request context. The same project can therefore
        // resolve to different repo names in different requests.
        return ApplicationContextUtils.isAppTrustRequest() ?
                "application-versions" :
                "release-bundles-v2";
    }

    /**
     * Checks if the provided repository has a supported type for assignment as a Release Bundles V2 source repo.
     * Supported types are: Local, Virtual, Federated.
     */
    public static boolean isSupportedRepoType(@NonNull BundleRepoConfig repoConfig) {
        String repoType = repoConfig.getRepoType();
        // The match is exact and case-sensitive, and a null type is unsupported.
        return "LOCAL".equals(repoType) ||
                "FEDERATED".equals(repoType) ||
                "VIRTUAL".equals(repoType);
    }

    /**
     * Checks if the provided repository has a supported package type. Release bundle, build info and pipe info
     * repos aren't supported.
     */
    public static boolean isSupportedPackageType(@NonNull BundleRepoConfig repoConfig) {
        String packageType = repoConfig.getPackageType();
        // This is a deny-list, so a null or unknown package type is supported. The match is
        // case-sensitive.
        return !"releasebundles".equals(packageType) &&
                !"buildinfo".equals(packageType) &&
                !"pipeinfo".equals(packageType);
    }

    /**
     * Checks if the source repository is supported as a copy source for a target promotion repository.
     */
    public static boolean isSupportedRepoTypeForCopy(@NonNull BundleRepoConfig repoConfig) {
        String repoType = repoConfig.getRepoType();
        // Virtual repos are valid sources in general but are excluded as copy sources.
        return "LOCAL".equals(repoType) || "FEDERATED".equals(repoType);
    }

}
