/*
 * Turns the app_trust and release_bundle_received query parameters into request markers in
 * ApplicationContextUtils on the way in, and clears both markers once the response is produced.
 * BundleCreationHandler reads the app-trust marker while handling the request, so the request side
 * has to run before the resource method.
 */
package com.jalrenor.bh.resource.filter;

import com.jalrenor.bh.util.ApplicationContextUtils;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;

@Slf4j
public class BundleApplicationContextFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static final String APP_TRUST_QUERY_PARAM = "app_trust";
    private static final String RELEASE_BUNDLE_RECEIVED_QUERY_PARAM = "release_bundle_received";

    // Clears the request markers once the response is produced
    @Override
    public void filter(@NonNull ContainerRequestContext requestContext, @NonNull ContainerResponseContext responseContext) {
        ApplicationContextUtils.unmarkAppTrustRequest();
        ApplicationContextUtils.unmarkBundleReceivedRequest();
    }

    @Override
    public void filter(@NonNull ContainerRequestContext requestContext) {
        // getFirst returns null when the parameter is absent, and only the first value counts if
        // the parameter repeats.
        String appTrust = requestContext.getUriInfo().getQueryParameters().getFirst(APP_TRUST_QUERY_PARAM);
        String bundleReceived = requestContext.getUriInfo().getQueryParameters().getFirst(RELEASE_BUNDLE_RECEIVED_QUERY_PARAM);
        // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" without regard to
        // case; null or any other value leaves the marker unset, so app_trust=1 does not mark the
        // request.
        if (BooleanUtils.toBoolean(appTrust)) {
            ApplicationContextUtils.markAppTrustRequest();
        }
        if (BooleanUtils.toBoolean(bundleReceived)) {
            ApplicationContextUtils.markBundleReceivedRequest();
        }
    }
}
