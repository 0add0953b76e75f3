/*
 * Offers one admin-only GET, v2/release_bundle/config, that runs the validator's no-argument check
 * and returns a release bundle configuration as JSON.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.model.config.BundleConfiguration;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("v2/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin"})
public class BundleConfigResource {

    private final BundleApiInputValidator apiInputValidator;

    // Lombok's @NonNull rejects a null validator with NullPointerException at construction.
    @Inject
    public BundleConfigResource(@NonNull BundleApiInputValidator apiInputValidator) {
        this.apiInputValidator = apiInputValidator;
    }

    /**
     * @return the release bundle configuration.
     */
    @GET
    @Path("/config")
    @BundleAllowedOnEdge
    public Response getConfig() throws BundleException {
        apiInputValidator.validate();
        // A new BundleConfiguration is built on each call rather than read from injected state, so
        // the body holds whatever its no-argument constructor sets. The validator call comes
        // first, so a failed check throws BundleException before any body is built.
        BundleConfiguration config = new BundleConfiguration();
        return Response.ok().entity(config).build();
    }
}
