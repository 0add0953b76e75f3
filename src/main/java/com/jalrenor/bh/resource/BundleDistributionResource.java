/*
 * JAX-RS controller for the distribution endpoints under v2/release_bundle, open to the admin and
 * user roles. Each handler runs the same order: validate the input, build or reuse a context, set
 * the distribution repository and project from the source project key through
 * BundleDistributionUtils, then call one command and wrap its result. Open answers 201 Created,
 * while close and status answer 200 OK. A BundleException from any step propagates out of the
 * handler. The validator and the three commands are injected once through the constructor and
 * never reassigned.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.distribution.BundleCloseTransactionCommand;
import com.jalrenor.bh.command.distribution.BundleOpenTransactionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.model.request.distribution.BundleCloseTransactionRequest;
import com.jalrenor.bh.resource.model.request.distribution.BundleOpenTransactionRequest;
import com.jalrenor.bh.resource.model.response.bundle.BundleCloseTransactionResponse;
import com.jalrenor.bh.resource.model.response.bundle.BundleOpenTransactionResponse;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

/**
 * API endpoints of a distribution into this server: open and close its transaction, and the status of its promotion.
 * The received Release Bundle is kept in the distribution repository of its source project.
 */
@Controller
@Path("v2/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
@BundleAllowedOnEdge
public class BundleDistributionResource {
    private final BundleApiInputValidator apiInputValidator;
    private final BundleOpenTransactionCommand openTransactionCommand;
    private final BundleCloseTransactionCommand closeTransactionCommand;
    private final BundleGetPromotionStatusCommand getPromotionStatusCommand;

    // Lombok's NonNull checks make a missing dependency fail with NullPointerException at
    // construction rather than on a later request.
    @Inject
    public BundleDistributionResource(@NonNull BundleApiInputValidator apiInputValidator,
                                      @NonNull BundleOpenTransactionCommand openTransactionCommand,
                                      @NonNull BundleCloseTransactionCommand closeTransactionCommand,
                                      @NonNull BundleGetPromotionStatusCommand getPromotionStatusCommand) {
        this.apiInputValidator = apiInputValidator;
        this.openTransactionCommand = openTransactionCommand;
        this.closeTransactionCommand = closeTransactionCommand;
        this.getPromotionStatusCommand = getPromotionStatusCommand;
    }

    // POST v2/release_bundle/distribution/open_transaction
    @POST
    @Path("/distribution/open_transaction")
    public Response openTransaction(@BeanParam @NonNull BundleVersionInputContext ctxIn,
                                    @NonNull BundleOpenTransactionRequest request) throws BundleException {
        // Validation runs first, so an invalid request fails before any context is built or any
        // command is called.
        apiInputValidator.validate(ctxIn, request);
        // The bundle name and version come from the request body here, not from the path.
        BundleVersionCreateContext ctx = ctxIn.toBundleVersionCreateContext(
                request.getReleaseBundleName(), request.getReleaseBundleVersion(), null, false);
        // Placed between building the context and calling the command, so the command receives a
        // context that already carries the repository and project chosen from the request's source
        // project key.
        BundleDistributionUtils.setDistributionRepoKeyAndProject(request.getSourceProjectKey(), ctx);
        BundleOpenTransactionResponse response = openTransactionCommand.openTransaction(ctx, request);
        // The command's response becomes the body of a 201 Created reply.
        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    // POST v2/release_bundle/distribution/close_transaction
    @POST
    @Path("/distribution/close_transaction")
    public Response closeTransaction(@BeanParam @NonNull BundleVersionInputContext ctxIn,
                                     @NonNull BundleCloseTransactionRequest request) throws BundleException {
        // Uses the same validate, build and set-repository sequence as opening, so both endpoints
        // resolve the same context from the same request fields.
        apiInputValidator.validate(ctxIn, request);
        BundleVersionCreateContext ctx = ctxIn.toBundleVersionCreateContext(
                request.getReleaseBundleName(), request.getReleaseBundleVersion(), null, false);
        BundleDistributionUtils.setDistributionRepoKeyAndProject(request.getSourceProjectKey(), ctx);
        BundleCloseTransactionResponse response = closeTransactionCommand.closeTransaction(ctx, request);
        // Closing answers 200 OK, unlike the 201 of opening.
        return Response.ok().entity(response).build();
    }

    // GET v2/release_bundle/distribution/statuses/{name}/{version}/{created}
    @GET
    @Path("/distribution/statuses/{name}/{version}/{created}")
    public Response getPromotionStatus(@BeanParam @NonNull PromotionBaseContext ctx,
                                       @QueryParam("source_project_key") String sourceProjectKey) throws BundleException {
        // Only the bean context is validated; the source project key query parameter is not passed
        // to this check.
        apiInputValidator.validate(ctx);
        // Works on the bean context directly, without building a create context. A request without
        // the query parameter passes null as the project key.
        BundleDistributionUtils.setDistributionRepoKeyAndProject(sourceProjectKey, ctx);
        GetStatusResponse response = getPromotionStatusCommand.get(ctx);
        return Response.ok().entity(response).build();
    }
}
