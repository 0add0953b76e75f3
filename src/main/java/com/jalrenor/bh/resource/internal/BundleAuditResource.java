/*
 * Serves JSON endpoints under v2/audit for the admin and user roles: a POST that records an audit
 * entry and a GET that lists entries for a name and version. Each handler first runs the shared
 * input validator on its bean-parameter context, and on the request body when there is one. It
 * then hands them to a command and wraps the result in a JAX-RS Response. A BundleException from
 * either step is not caught here.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.audit.BundleCreateAuditCommand;
import com.jalrenor.bh.command.audit.BundleGetAuditsCommand;
import com.jalrenor.bh.context.request.audit.AuditCreateContext;
import com.jalrenor.bh.context.request.audit.AuditsGetByBundleContext;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.model.request.audit.CreateAuditRequest;
import com.jalrenor.bh.resource.model.response.audit.CreateAuditResponse;
import com.jalrenor.bh.resource.model.response.audit.GetAuditsResponse;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("v2/audit")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleAuditResource {

    private final BundleApiInputValidator apiInputValidator;
    private final BundleCreateAuditCommand createAuditCommand;
    private final BundleGetAuditsCommand getAuditsCommand;

    // Lombok's @NonNull makes the constructor throw NullPointerException if any collaborator is
    // null, so the final fields are set once and are never null afterwards.
    @Inject
    public BundleAuditResource(@NonNull BundleApiInputValidator apiInputValidator,
                               @NonNull BundleCreateAuditCommand createAuditCommand,
                               @NonNull BundleGetAuditsCommand getAuditsCommand) {
        this.apiInputValidator = apiInputValidator;
        this.createAuditCommand = createAuditCommand;
        this.getAuditsCommand = getAuditsCommand;
    }

    @POST
    public Response createAudit(@BeanParam @NonNull final AuditCreateContext ctx,
                                @NonNull final CreateAuditRequest request) throws BundleException {
        // Validation runs before create, so a rejected context or body never reaches the command.
        // On success the reply is 201 Created with the command's response as the body.
        apiInputValidator.validate(ctx, request);
        CreateAuditResponse response = createAuditCommand.create(ctx, request);
        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    // GET v2/audit/{name}/{version}
    @GET
    @Path("/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getAudits(@BeanParam @NonNull final AuditsGetByBundleContext ctx) throws BundleException {
        // The name template matches .+, so a name may contain slashes and only the last segment
        // becomes the version: v2/audit/a/b/1.0 gives name a/b and version 1.0.
        apiInputValidator.validate(ctx);
        GetAuditsResponse response = getAuditsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }
}
