/*
 * Handles evidence for a name and version under v1/evidence/release_bundle: creating it from a
 * JSON body, and reading or deleting it by selector. Each handler validates its bean-parameter
 * context, plus the body on create, through the shared validator. It then delegates to one of
 * three commands and maps the outcome to 201, 200 or 204. The class allows the admin and user
 * roles.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.evidence.BundleCreateEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleDeleteEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleGetEvidenceCommand;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.resource.model.request.evidence.CreateEvidenceRequest;
import com.jalrenor.bh.resource.model.response.evidence.CreateBundleEvidenceResponse;
import com.jalrenor.bh.resource.model.response.evidence.GetBundleEvidenceResponse;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("v1/evidence/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleEvidenceResource {

    private final BundleApiInputValidator apiInputValidator;
    private final BundleGetEvidenceCommand getEvidenceCommand;
    private final BundleCreateEvidenceCommand createEvidenceCommand;
    private final BundleDeleteEvidenceCommand deleteEvidenceCommand;

    // Lombok's @NonNull throws NullPointerException at construction for any null validator or
    // command, so all four fields are always set.
    @Inject
    public BundleEvidenceResource(@NonNull BundleApiInputValidator apiInputValidator,
                                  @NonNull BundleGetEvidenceCommand getEvidenceCommand,
                                  @NonNull BundleCreateEvidenceCommand createEvidenceCommand,
                                  @NonNull BundleDeleteEvidenceCommand deleteEvidenceCommand) {
        this.apiInputValidator = apiInputValidator;
        this.getEvidenceCommand = getEvidenceCommand;
        this.createEvidenceCommand = createEvidenceCommand;
        this.deleteEvidenceCommand = deleteEvidenceCommand;
    }

    // POST v1/evidence/release_bundle/{name}/{version}[/{selector}]
    @POST
    @Path("/{name}/{version}{selector:(/[^/]+?)?}")
    public Response createEvidence(
            @BeanParam @NonNull final BundleEvidenceCreateContext ctx,
            @NonNull final CreateEvidenceRequest request) throws BundleException {
        // The selector segment is optional on create, and when present its captured value keeps
        // the leading slash: .../app/1.0 gives an empty selector, while .../app/1.0/s1 gives /s1.
        // Name and version use the default one-segment template, so neither may contain a slash.
        apiInputValidator.validate(ctx, request);
        CreateBundleEvidenceResponse response = createEvidenceCommand.create(ctx, request);
        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    // GET v1/evidence/release_bundle/{name}/{version}/{selector}
    @GET
    @Path("/{name}/{version}/{selector}")
    public Response getEvidence(@BeanParam @NonNull final BundleSelectorBaseContext ctx) throws BundleException {
        // Unlike create, reading and deleting require a third selector segment, so a path ending
        // at .../app/1.0 matches neither the GET nor the DELETE template.
        apiInputValidator.validate(ctx);
        GetBundleEvidenceResponse getBundleEvidenceResponse = getEvidenceCommand.get(ctx);
        return Response.ok().entity(getBundleEvidenceResponse).build();
    }

    // DELETE v1/evidence/release_bundle/{name}/{version}/{selector}
    @DELETE
    @Path("/{name}/{version}/{selector}")
    public Response deleteEvidence(@BeanParam @NonNull final BundleSelectorBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        deleteEvidenceCommand.delete(ctx);
        // Deletion answers 204 No Content with no body; a failure surfaces only as a
        // BundleException thrown from validate or delete.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
