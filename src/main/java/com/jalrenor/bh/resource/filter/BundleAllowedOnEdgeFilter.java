/*
 * Request filter that, when the entitlement service reports edge mode, rejects calls to a resource
 * method unless that method or its class carries BundleAllowedOnEdge. Each instance holds the
 * ResourceInfo of the resource method it was registered for, so the annotation lookup needs no
 * per-request routing data.
 */
package com.jalrenor.bh.resource.filter;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.service.BundleEntitlementService;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;

import java.io.IOException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundleAllowedOnEdgeFilter implements ContainerRequestFilter {

    private final ResourceInfo resourceInfo;
    private final BundleEntitlementService bundleEntitlementService;

    public BundleAllowedOnEdgeFilter(@NonNull ResourceInfo resourceInfo,
                                     @NonNull BundleEntitlementService bundleEntitlementService) {
        this.resourceInfo = resourceInfo;
        this.bundleEntitlementService = bundleEntitlementService;
    }

    @Override
    public void filter(@NonNull ContainerRequestContext requestContext) throws IOException {
        // Outside edge mode every request passes without any annotation lookup.
        if (!bundleEntitlementService.isEdge()) {
            return;
        }
        // The method annotation is checked first; a class-level annotation admits every method of
        // that class.
        boolean isAllowedOnEdge = isAllowedOnEdgeByMethod() || isAllowedOnEdgeByClass();
        if (!isAllowedOnEdge) {
            log.warn("Request to {} is not allowed on edge", requestContext.getUriInfo().getPath());
            // The path is logged before throwing, and the exception stops the request before the
            // resource method runs.
            throw BundleExceptionFactory.buildNotImplementedException(
                "Part of Release Lifecycle features are not available with Edge license.");
        }
    }

    private boolean isAllowedOnEdgeByClass() {
        return resourceInfo.getResourceClass().getAnnotation(BundleAllowedOnEdge.class) != null;
    }

    private boolean isAllowedOnEdgeByMethod() {
        return resourceInfo.getResourceMethod().getAnnotation(BundleAllowedOnEdge.class) != null;
    }
}
