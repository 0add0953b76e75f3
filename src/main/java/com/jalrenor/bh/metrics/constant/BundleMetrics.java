/*
 * Holds the string names under which release bundle metrics are published. Counter classes pass
 * these values as the name of each Metric they build, so one name can cover several metrics that
 * differ only by label. Lombok's @UtilityClass makes the class final with a private constructor,
 * so it is used only through its constants. Changing a value changes the exported metric name, not
 * just the code.
 */
package com.jalrenor.bh.metrics.constant;

import lombok.experimental.UtilityClass;

/**
 * Constants for metrics names
 */
@UtilityClass
public class BundleMetrics {

    public static final String RBV2_ARTIFACTS = "rbv2_artifacts";
    public static final String RBV2_RELEASE_BUNDLES = "rbv2_release_bundles";
    public static final String RBV2_RELEASE_BUNDLES_FAILED = "rbv2_release_bundles_failed";
    public static final String RBV2_RELEASE_BUNDLES_COMPLETED = "rbv2_release_bundles_completed";
    public static final String RBV2_PROPERTIES = "rbv2_properties";
    public static final String RBV2_VERSION_CREATED = "rbv2_version_created";
    public static final String RBV2_VERSION_UPDATED = "rbv2_version_updated";
    public static final String RBV2_VERSION_DELETED = "rbv2_version_deleted";
    public static final String RBV2_ARTIFACT_COPIED = "rbv2_artifact_copied";
    public static final String RBV2_RELEASE_BUNDLE_GROUPS = "rbv2_release_bundles_groups";
    public static final String RBV2_CREATION_AGENTS = "rbv2_creation_agents";
    public static final String RBV2_DELETION_AGENTS = "rbv2_deletion_agents";
    /**
     * BundleOperationsCounter reports its six bundle operations under this name, each with an
     * operation label; promotion operations use a separate name further down.
     */
    public static final String RBV2_BUNDLE_OPERATIONS = "rbv2_bundle_operations";
    public static final String RBV2_RELEASE_BUNDLES_CONTAINS_TYPE = "rbv2_release_bundles_contains_type";
    public static final String RBV2_ARTIFACTS_TYPE = "rbv2_artifacts_type";
    public static final String RBV2_CREATION_METHODS = "rbv2_creation_methods";
    /**
     * The emitted value is rbv2_blocked_expired_keys, without the _counts suffix of the constant;
     * BundleBlockingCounter reports its three blocked events under it.
     */
    public static final String RBV2_BLOCKED_EXPIRED_KEY_COUNTS = "rbv2_blocked_expired_keys";
    public static final String RBV2_PROMOTION_CREATED = "rbv2_promotion_created";
    public static final String RBV2_TARGETS_PROMOTION_CREATED = "rbv2_targets_promotion_created";
    public static final String RBV2_PROMOTION_DELETED = "rbv2_promotion_deleted";
    public static final String RBV2_MOVED_PROMOTION_ARTIFACTS_DELETED = "rbv2_moved_promotion_artifacts_deleted";
    public static final String RBV2_PROMOTION_CREATION_AGENTS = "rbv2_promotion_creation_agents";
    public static final String RBV2_PROMOTION_DELETION_AGENTS = "rbv2_promotion_deletion_agents";
    public static final String RBV2_PROMOTION_OPERATIONS = "rbv2_promotion_operations";
    /**
     * Approved and rejected promotions share this name and differ only in their status label.
     */
    public static final String RBV2_PROMOTION_XRAY_STATUS = "rbv2_promotion_xray_status";
    public static final String RBV2_PROMOTIONS_COMPLETED = "rbv2_promotions_completed";
    public static final String RBV2_PROMOTIONS = "rbv2_promotions";
    public static final String RBV2_PROMOTIONS_FAILED = "rbv2_promotions_failed";
}
