/*
 * Serves the JSON endpoints under v2/promotion for creating, listing, reading, checking the status
 * of, deleting and rolling back bundle promotions, and for finding promotion data by artifact path
 * or by environment, open to the admin and user roles. Every handler follows the same three steps:
 * pass its request context to the input validator, hand the context to a single command, and wrap
 * the command's result in a Response. Handlers that accept an async flag return 200 when it is
 * set, and otherwise 201 for create and rollback or 204 for delete. The resource keeps no
 * per-request state; it only holds the collaborators injected through its constructor.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleDeletePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionBundlesByArtifactCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsBundlesByEnvCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionCommand;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionByArtifactContext;
import com.jalrenor.bh.context.request.promotion.PromotionByEnvContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.context.request.promotion.PromotionRollbackContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreateRollbackPromotionRequest;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.resource.model.response.promotion.CreatePromotionResponse;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsArtifactResponse;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsResponse;
import com.jalrenor.bh.resource.model.response.promotion.RollbackPromotionResponse;
import com.jalrenor.bh.resource.model.response.promotion.descriptor.BundlePromotionDescriptorModel;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * API endpoints for Promotion operations
 */
@Controller
@Path("v2/promotion")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundlePromotionResource {
    // Called first in every handler, before the command for that endpoint runs; create passes both
    // the context and the body, while the other handlers pass only the context.
    private final BundleApiInputValidator apiInputValidator;
    // Used only by createPromotion, which adds the current username and a null fourth argument to
    // the context and body.
    private final BundleCreatePromotionCommand createPromotionCommand;
    // Serves both listing endpoints: one takes a bundle-wide context with only a name, the other a
    // context scoped to a name and version. Both results are returned as GetPromotionsResponse.
    private final BundleGetPromotionsCommand getPromotionsCommand;
    // Returns one promotion descriptor, identified by name, version and created from the path.
    private final BundleGetPromotionCommand getPromotionCommand;
    // Backs the statuses endpoint, the only record-style route also marked BundleAllowedOnEdge.
    private final BundleGetPromotionStatusCommand getPromotionStatusCommand;
    private final BundleDeletePromotionCommand deletePromotionCommand;
    // Backs the catch-all route whose template uses the regex .+, which can span several slashes.
    // Under JAX-RS matching rules, templates with more literal characters win, such as
    // /records/... and /statuses/.... Renaming or removing those literal segments could send their
    // requests here instead.
    private final BundleGetPromotionBundlesByArtifactCommand bundleGetPromotionBundlesByArtifactCommand;
    // Returns the same GetPromotionsArtifactResponse type as the artifact lookup, but the bundles
    // are selected by the environment path parameter.
    private final BundleGetPromotionsBundlesByEnvCommand bundleGetPromotionsBundlesByEnvCommand;
    // Used only by rollbackPromotion, which always passes it a non-null request body.
    private final BundleRollbackLastPromotionCommand rollbackPromotionCommand;

    // Lombok's @NonNull adds a null check to each parameter, so a missing dependency fails with a
    // NullPointerException when the object is built rather than on the first request. The same
    // annotation on handler parameters means a create call with no body fails the same way before
    // validation runs.
    @Inject
    public BundlePromotionResource(@NonNull BundleApiInputValidator apiInputValidator,
                                   @NonNull BundleCreatePromotionCommand createPromotionCommand,
                                   @NonNull BundleGetPromotionsCommand getPromotionsCommand,
                                   @NonNull BundleGetPromotionCommand getPromotionCommand,
                                   @NonNull BundleGetPromotionStatusCommand getPromotionStatusCommand,
                                   @NonNull BundleDeletePromotionCommand deletePromotionCommand,
                                   @NonNull BundleGetPromotionBundlesByArtifactCommand bundleGetPromotionBundlesByArtifactCommand,
                                   @NonNull BundleGetPromotionsBundlesByEnvCommand bundleGetPromotionsBundlesByEnvCommand,
                                   @NonNull BundleRollbackLastPromotionCommand rollbackPromotionCommand) {
        // Each field is final and set only here, so requests handled at the same time share these
        // collaborators and no mutable state of the resource.
        this.apiInputValidator = apiInputValidator;
        this.createPromotionCommand = createPromotionCommand;
        this.getPromotionsCommand = getPromotionsCommand;
        this.getPromotionCommand = getPromotionCommand;
        this.getPromotionStatusCommand = getPromotionStatusCommand;
        this.deletePromotionCommand = deletePromotionCommand;
        this.bundleGetPromotionBundlesByArtifactCommand = bundleGetPromotionBundlesByArtifactCommand;
        this.bundleGetPromotionsBundlesByEnvCommand = bundleGetPromotionsBundlesByEnvCommand;
        this.rollbackPromotionCommand = rollbackPromotionCommand;
    }

    /**
     * POST v2/promotion/records/{name}/{version}
     */
    @POST
    @Path("/records/{name}/{version}")
    public Response createPromotion(@BeanParam @NonNull PromotionCreateContext ctx,
                                    @NonNull CreatePromotionRequest request)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx, request);

        // Execute
        String createdBy = BundleAuthUtils.getCurrentUsername();
        // createdBy comes from the authenticated caller, not from the request, so a client cannot
        // choose who is recorded as the creator. If ctx.isAsync() is true the reply is 200 OK,
        // because the promotion may not exist yet; otherwise it is 201 Created with the same
        // response entity.
        CreatePromotionResponse response = createPromotionCommand.create(ctx, request, createdBy, null);

        // Return
        return Response
                .status(ctx.isAsync() ? Response.Status.OK : Response.Status.CREATED)
                .entity(response)
                .build();
    }

    /**
     * POST v2/promotion/rollback/{name}/{version}
     */
    @POST
    @Path("/rollback/{name}/{version}")
    public Response rollbackPromotion(@BeanParam @NonNull PromotionRollbackContext ctx,
                                      @Nullable CreateRollbackPromotionRequest request)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);
        // the request body is optional; a missing body is treated as an empty request
        if (request == null) {
            // This substitution happens after the context is validated, and the body itself is
            // never passed to the validator. As a result, the command receives either the client's
            // body or one built with no fields set, and never null. The status follows the same
            // rule as create: 200 when async, otherwise 201.
            request =  CreateRollbackPromotionRequest.builder().build();
        }

        // Execute
        RollbackPromotionResponse response = rollbackPromotionCommand.rollback(ctx, request);

        // Return
        return Response
                .status(ctx.isAsync() ? Response.Status.OK : Response.Status.CREATED)
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/records/{name}
     */
    @GET
    @Path("/records/{name}")
    public Response getPromotions(@BeanParam @NonNull PromotionsGetByBundleContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        GetPromotionsResponse response = getPromotionsCommand.get(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/records/{name}/{version}
     */
    @GET
    @Path("/records/{name}/{version}")
    public Response getPromotionsByVersion(@BeanParam @NonNull PromotionsGetByVersionContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        GetPromotionsResponse response = getPromotionsCommand.get(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/records/{name}/{version}/{created}
     */
    @GET
    @Path("/records/{name}/{version}/{created}")
    public Response getPromotion(@BeanParam @NonNull PromotionBaseContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        BundlePromotionDescriptorModel response = getPromotionCommand.get(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/statuses/{name}/{version}/{created}
     */
    @GET
    @Path("/statuses/{name}/{version}/{created}")
    @BundleAllowedOnEdge
    public Response getPromotionStatus(@BeanParam @NonNull PromotionBaseContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        GetStatusResponse response = getPromotionStatusCommand.get(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/{repositoryPath}
     */
    @GET
    @Path("/{repositoryPath: .+}")
    @BundleAllowedOnEdge
    public Response getPromotionsFromArtifact(@BeanParam @NonNull PromotionByArtifactContext ctx) throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        GetPromotionsArtifactResponse response = bundleGetPromotionBundlesByArtifactCommand.getBundles(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * GET v2/promotion/release-bundles-by-environment/{environment}
     */
    @GET
    @Path("/release-bundles-by-environment/{environment}")
    public Response getReleaseBundlesByEnv(@BeanParam @NonNull PromotionByEnvContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        GetPromotionsArtifactResponse response = bundleGetPromotionsBundlesByEnvCommand.getBundles(ctx);

        // Return
        return Response
                .ok()
                .entity(response)
                .build();
    }

    /**
     * DELETE v2/promotion/records/{name}/{version}/{created}
     */
    @DELETE
    @Path("/records/{name}/{version}/{created}")
    public Response deletePromotion(@BeanParam @NonNull PromotionDeleteContext ctx)
            throws BundleException {
        // Validate
        apiInputValidator.validate(ctx);

        // Execute
        deletePromotionCommand.delete(ctx);

        // Return
        return Response
                .status(ctx.isAsync() ? Response.Status.OK : Response.Status.NO_CONTENT)
                .build();
    }
}
