/*
 * Answers license-tier questions by asking the bridge for the license type on each call and
 * comparing it with fixed lowercase names.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleEntitlementService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Comparisons use exact, case-sensitive equals, and a null license type makes both checks
     * false.
     */
    public static final String COMMERCIAL_TYPE = "pro";
    public static final String EDGE_TYPE = "edge";
    public static final String EDGE_TRIAL_TYPE = "edge trial";
    public static final String ENTERPRISE_TYPE = "enterprise";
    public static final String ENTERPRISE_PLUS_TYPE = "enterprise plus";
    public static final String ENTERPRISE_PLUS_TRIAL_TYPE = "enterprise plus trial";

    public boolean isEdge() {
        String licenseType = bridgeToArtifactory.getLicenseType();
        return EDGE_TYPE.equals(licenseType) || EDGE_TRIAL_TYPE.equals(licenseType);
    }

    /**
     * Pro and both edge types make this false.
     */
    public boolean isEnterpriseOrEnterprisePlus() {
        String licenseType = bridgeToArtifactory.getLicenseType();
        return ENTERPRISE_TYPE.equals(licenseType) || ENTERPRISE_PLUS_TYPE.equals(licenseType) || ENTERPRISE_PLUS_TRIAL_TYPE.equals(licenseType);
    }
}
