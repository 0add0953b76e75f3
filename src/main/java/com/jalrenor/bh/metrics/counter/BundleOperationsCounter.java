/*
 * Counts bundle and promotion operations in two fixed maps, choosing the map by the suffix of the
 * operation name. Both maps are reported under separate metric names that share the operation
 * label. Callers pass one of the constants below to countOperation.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.metrics.constant.BundleMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts the number of operations that are performed by release bundles
 */
public class BundleOperationsCounter extends BundleBaseCounter {

    public static final String CREATE_BUNDLE = "create_bundle";
    public static final String CREATE_DRAFT_BUNDLE = "create_draft_bundle";
    public static final String UPDATE_BUNDLE = "update_bundle";
    public static final String CREATION_DRY_RUN_BUNDLE = "creation_dry_run_bundle";
    public static final String DELETE_BUNDLE = "delete_bundle";
    public static final String CREATE_PROMOTION = "create_promotion";
    public static final String DELETE_PROMOTION = "delete_promotion";
    public static final String DELETE_MOVED_PROMOTION_ARTIFACTS = "delete_moved_promotion_artifacts";
    public static final String DELETE_TARGETS_PROMOTION = "delete_targets_promotion";
    public static final String CREATE_TARGETS_PROMOTION = "create_targets_promotion";
    public static final String DELETE_RECEIVED_BUNDLE = "delete_received_bundle";
    public static final String OVERWRITE_ARTIFACT_PROMOTION = "overwrite_artifact_promotion";

    /**
     * Holds every constant that ends in _bundle, six in all; a _bundle name missing from this map
     * would make get return null in countOperation.
     */
    private final Map<String, Counter> bundleOperations = Map.of(CREATE_BUNDLE, new Counter(),
            CREATE_DRAFT_BUNDLE, new Counter(),
            UPDATE_BUNDLE, new Counter(),
            CREATION_DRY_RUN_BUNDLE, new Counter(),
            DELETE_BUNDLE, new Counter(),
            DELETE_RECEIVED_BUNDLE, new Counter()
    );
    /**
     * Holds every constant that ends in _promotion, five in all, including
     * overwrite_artifact_promotion, which the suffix check also routes here.
     */
    private final Map<String, Counter> promotionOperations = Map.of(CREATE_PROMOTION, new Counter(),
            DELETE_PROMOTION, new Counter(),
            DELETE_TARGETS_PROMOTION, new Counter(),
            CREATE_TARGETS_PROMOTION, new Counter(),
            OVERWRITE_ARTIFACT_PROMOTION, new Counter()
    );

    @NonNull
    public List<Metric> getOperationsMetrics() {
        List<Metric> bundleOperationsMetrics = convertMetrics(BundleMetrics.RBV2_BUNDLE_OPERATIONS,
                "RB V2 bundle operations", "operation", bundleOperations);
        List<Metric> promotionOperationMetrics = convertMetrics(BundleMetrics.RBV2_PROMOTION_OPERATIONS,
                "RB V2 promotion operations", "operation", promotionOperations);
        // The list is sized for both parts: the six bundle metrics come first, followed by the
        // five promotion metrics, eleven in all.
        List<Metric> operationMetrics = new ArrayList<>(bundleOperationsMetrics.size() + promotionOperationMetrics.size());
        operationMetrics.addAll(bundleOperationsMetrics);
        operationMetrics.addAll(promotionOperationMetrics);
        return operationMetrics;
    }

    public void countOperation(@NonNull String operation) {
        // The suffix picks the map. delete_received_bundle ends in _bundle and goes to
        // bundleOperations, and create_targets_promotion ends in _promotion and goes to
        // promotionOperations. A name with neither suffix is ignored without error.
        if (operation.endsWith("_bundle")) {
            bundleOperations.get(operation).inc();
        } else if (operation.endsWith("_promotion")) {
            promotionOperations.get(operation).inc();
        }
    }
}
