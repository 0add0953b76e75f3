/*
 * Serves the properties of a bundle version at /properties/{name}/{version}, allowing the admin
 * and user roles. Both handlers validate their input first and then call one command. Reading and
 * updating exchange the same BundlePropertyActions shape, so a response from GET has the form that
 * PUT accepts as a request.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.property.BundleGetPropertiesCommand;
import com.jalrenor.bh.command.property.BundleUpdatePropertiesCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.property.BundlePropertyActions;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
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
@RolesAllowed({"admin", "user"})
public class BundlePropertyResource {

    // Set once by the constructor and used by both handlers.
    private final BundleApiInputValidator apiInputValidator;
    private final BundleGetPropertiesCommand getPropertiesCommand;
    private final BundleUpdatePropertiesCommand updatePropertiesCommand;

    @Inject
    public BundlePropertyResource(@NonNull BundleApiInputValidator apiInputValidator,
                                  @NonNull BundleGetPropertiesCommand getPropertiesCommand,
                                  @NonNull BundleUpdatePropertiesCommand updatePropertiesCommand) {
        this.apiInputValidator = apiInputValidator;
        this.getPropertiesCommand = getPropertiesCommand;
        this.updatePropertiesCommand = updatePropertiesCommand;
    }

    // Returns 200 with the actions that the get command builds for the name and version bound from
    // the path.
    @GET
    @Path("/properties/{name}/{version}")
    public Response getProperties(@BeanParam @NonNull BundleVersionBaseContext ctx)
            throws BundleException {

        apiInputValidator.validate(ctx);
        BundlePropertyActions response = getPropertiesCommand.get(ctx);

        return Response.ok().entity(response).build();
    }

    // Binds a BundleVersionCreateContext rather than the base context used by GET, and passes it
    // with the parsed action list to the validator before the update command runs.
    @PUT
    @Path("/properties/{name}/{version}")
    public Response updateProperties(@BeanParam @NonNull BundleVersionCreateContext ctx,
                                     @NonNull BundlePropertyActions request)
            throws BundleException {

        apiInputValidator.validate(ctx, request);
        // The command takes the context and the requested actions and returns the resulting
        // actions, which are sent back as the body.
        BundlePropertyActions response = updatePropertiesCommand.create(ctx, request);

        return Response.status(Response.Status.OK).entity(response).build();
    }
}
