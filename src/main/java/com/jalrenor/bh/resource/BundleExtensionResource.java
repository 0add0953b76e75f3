/*
 * Exposes JAX-RS endpoints that read, sign-check, create and delete a named extension of a bundle
 * version, open to callers in the admin or user role. Each handler binds the name, version and
 * extension path segments into a context through @BeanParam and passes it to the input validator.
 * Only after that does it hand the context to one injected command. Every command is a final field
 * set once by the constructor, and a BundleException from validation or a command propagates out
 * of the handler.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.extension.BundleCreateExtensionCommand;
import com.jalrenor.bh.command.extension.BundleDeleteExtensionCommand;
import com.jalrenor.bh.command.extension.BundleGetExtensionCommand;
import com.jalrenor.bh.command.extension.BundleGetExtensionSignatureCommand;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.model.extension.BundleExtension;
import com.jalrenor.bh.resource.model.request.extension.CreateExtensionRequest;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.stereotype.Controller;

@Controller
@Path("v2/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleExtensionResource {

    // Shared by all four handlers; create validates the request body along with the context.
    private final BundleApiInputValidator apiInputValidator;
    private final BundleGetExtensionCommand getExtensionCommand;
    private final BundleGetExtensionSignatureCommand getExtensionSignatureCommand;
    private final BundleCreateExtensionCommand createExtensionCommand;
    private final BundleDeleteExtensionCommand deleteExtensionCommand;

    @Inject
    public BundleExtensionResource(@NonNull BundleApiInputValidator apiInputValidator,
                                   @NonNull BundleGetExtensionCommand getExtensionCommand,
                                   @NonNull BundleGetExtensionSignatureCommand getExtensionSignatureCommand,
                                   @NonNull BundleCreateExtensionCommand createExtensionCommand,
                                   @NonNull BundleDeleteExtensionCommand deleteExtensionCommand) {
        this.apiInputValidator = apiInputValidator;
        this.getExtensionCommand = getExtensionCommand;
        this.getExtensionSignatureCommand = getExtensionSignatureCommand;
        this.createExtensionCommand = createExtensionCommand;
        this.deleteExtensionCommand = deleteExtensionCommand;
    }

    // Returns 200 with the BundleExtension that the get command finds for the three path segments.
    @GET
    @Path("/extensions/{name}/{version}/{extension}")
    public Response getExtension(@BeanParam @NonNull BundleExtensionBaseContext ctx)
            throws BundleException {

        apiInputValidator.validate(ctx);
        BundleExtension ext = getExtensionCommand.get(ctx);

        return Response.ok().entity(ext).build();
    }

    // Uses the separate /signatures prefix with the same three segments and returns the signed
    // Envelope from the signature command instead of the extension itself.
    @GET
    @Path("/signatures/{name}/{version}/{extension}")
    public Response getExtensionSignature(@BeanParam @NonNull BundleExtensionBaseContext ctx)
            throws BundleException {

        apiInputValidator.validate(ctx);
        Envelope envelope = getExtensionSignatureCommand.get(ctx);

        return Response.ok().entity(envelope).build();
    }

    // Validates the context and the JSON body together, then returns 201 Created with the Envelope
    // that the create command produces.
    @PUT
    @Path("/extensions/{name}/{version}/{extension}")
    public Response createExtension(@BeanParam @NonNull BundleExtensionCreateContext ctx,
                                    @NonNull CreateExtensionRequest request)
            throws BundleException {

        apiInputValidator.validate(ctx, request);
        Envelope response = createExtensionCommand.create(ctx, request);

        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    // Returns 204 with no body once the delete command finishes, so callers receive no record of
    // what was removed.
    @DELETE
    @Path("/extensions/{name}/{version}/{extension}")
    public Response deleteExtension(@BeanParam @NonNull BundleExtensionBaseContext ctx)
            throws BundleException {

        apiInputValidator.validate(ctx);
        deleteExtensionCommand.delete(ctx);

        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
