package com.jalrenor.bh.util;

import lombok.experimental.UtilityClass;

@UtilityClass
/**
 * Constants used for Release Bundle Distribution in the Release Bundles plugin.
 */
public class BundleDistributionConstants {

    /** Release-bundles-v2-jfds repository key for internal and external dist */
    public static final String DEFAULT_RBV2_DISTRIBUTION_REPO = BundleConstants.DEFAULT_RBV2_REPO +
            BundleConstants.RELEASE_BUNDLE_REPOSITORY_POSTFIX_AFTER_DISTRIBUTE;

    /** Release-bundles-v2-jfds repository key for a specific project */
    public static final String PROJECT_RB_DISTRIBUTION_STORING_REPO =
            "%s-" + DEFAULT_RBV2_DISTRIBUTION_REPO;

    /**
     * These reason codes are compared as exact upper-case strings. The values, not the constant
     * names, carry the meaning.
     */
    public static final String TRANSACTION_ALREADY_COMPLETE_REASON = "ALREADY_COMPLETED";

    public static final String TRANSACTION_SIGNATURE_CONFLICT_REASON = "UNMATCHING_SIGNATURES";

    public static final String TRANSACTION_TARGET_SHA256_CONFLICT_REASON = "UNMATCHING_TARGET_SHA256";
}
