/*
 * JAX-RS dynamic feature that is called once for each resource method the runtime discovers. It
 * attaches the edge-license filter and the application-context filter, but only to resources whose
 * class package starts with com.jalrenor.bh.resource.
 */
package com.jalrenor.bh.resource.filter;

import com.jalrenor.bh.service.BundleEntitlementService;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import lombok.NonNull;

@Provider
public class BundleFilterRegistrar implements DynamicFeature {

    private final BundleEntitlementService bundleEntitlementService;

    @Inject
    public BundleFilterRegistrar(@NonNull BundleEntitlementService bundleEntitlementService) {
        this.bundleEntitlementService = bundleEntitlementService;
    }

    @Override
    public void configure(@NonNull ResourceInfo resourceInfo, @NonNull FeatureContext context) {
        String resourcePackage = getResourcePackageName(resourceInfo);
        // The prefix test also covers subpackages, for example com.jalrenor.bh.resource.v2, while
        // classes elsewhere get neither filter.
        if (!resourcePackage.startsWith("com.jalrenor.bh.resource")) {
            return;
        }

        // A new edge filter is built for each resource method because it holds that method's
        // ResourceInfo.
        context.register(new BundleAllowedOnEdgeFilter(resourceInfo, bundleEntitlementService));
        context.register(new BundleApplicationContextFilter());
    }

    @NonNull
    String getResourcePackageName(@NonNull ResourceInfo resourceInfo) {
        return resourceInfo.getResourceClass().getPackageName();
    }
}
