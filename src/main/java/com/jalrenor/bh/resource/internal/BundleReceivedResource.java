/*
 * Serves received release bundles under v2/release_bundle/received: listing bundles, their
 * versions and a version's artifacts, deleting a version, and reporting its status. The role list
 * and BundleAllowedOnEdge are declared on the class rather than per method. Each handler validates
 * its context first. The delete and status handlers then feed the context's source project key
 * back into the context through BundleDistributionUtils before any command runs. The status
 * handler merges two command results, a status and a list of promotions, into one
 * GetStatusResponse.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.command.bundle.BundleDeleteCommand;
import com.jalrenor.bh.command.bundle.BundleGetStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
import com.jalrenor.bh.command.received.BundleReceivedCommand;
import com.jalrenor.bh.context.request.bundle.BundleReceivedVersionDeleteContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedVersionArtifactsContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedVersionsContext;
import com.jalrenor.bh.context.request.bundle.received.ReceivedBundleStatusContext;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundleVersionArtifactsResponse;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundlesResponse;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.resource.model.response.message.EventMessage;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsResponse;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionSummary;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("v2/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
@BundleAllowedOnEdge
public class BundleReceivedResource {
    private final BundleApiInputValidator apiInputValidator;
    private final BundleReceivedCommand bundleReceivedCommand;
    private final BundleDeleteCommand deleteCommand;
    private final BundleGetPromotionsCommand getPromotionsCommand;
    private final BundleGetStatusCommand getStatusCommand;

    // Lombok's @NonNull makes the constructor throw NullPointerException for any null
    // collaborator.
    @Inject
    public BundleReceivedResource(@NonNull BundleApiInputValidator apiInputValidator,
                                  @NonNull BundleReceivedCommand bundleReceivedCommand,
                                  @NonNull BundleDeleteCommand deleteCommand,
                                  @NonNull BundleGetPromotionsCommand getPromotionsCommand,
                                  @NonNull BundleGetStatusCommand getStatusCommand) {
        this.apiInputValidator = apiInputValidator;
        this.bundleReceivedCommand = bundleReceivedCommand;
        this.deleteCommand = deleteCommand;
        this.getPromotionsCommand = getPromotionsCommand;
        this.getStatusCommand = getStatusCommand;
    }

    /**
     * @return a list of all received bundles.
     */
    @GET
    @Path("received")
    public Response getReceivedBundles(@BeanParam @NonNull final BundleReceivedContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        GetReceivedBundlesResponse response = bundleReceivedCommand.getReceivedBundles(ctx);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * @return a list of all versions for a received release bundle.
     */
    @GET
    @Path("received/{release_bundle_name: .+}")
    public Response getReceivedBundleVersions(@BeanParam @NonNull final BundleReceivedVersionsContext ctx)
            throws BundleException {
        // The name template .+ spans slashes, so received/a/b lists the versions of a bundle named
        // a/b. Paths ending in /artifacts or /status also fit this template, but JAX-RS prefers
        // the templates with more literal characters for them.
        apiInputValidator.validate(ctx);
        GetReceivedBundleVersionsResponse response = bundleReceivedCommand.getReceivedBundleVersions(ctx);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * @return a list of all of a received bundle version's artifacts.
     */
    @GET
    @Path("received/{release_bundle_name: .+}/{release_bundle_version: .+}/artifacts")
    public Response getReceivedBundleVersionArtifacts(@BeanParam
                                                      @NonNull final BundleReceivedVersionArtifactsContext ctx)
            throws BundleException {
        apiInputValidator.validate(ctx);
        GetReceivedBundleVersionArtifactsResponse response =
                bundleReceivedCommand.getReceivedBundleVersionArtifacts(ctx);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    @DELETE
    @Path("received/{name: .+}/{version: .+}")
    public Response deleteBundleVersion(@BeanParam @NonNull final BundleReceivedVersionDeleteContext ctx)
            throws BundleException {
        apiInputValidator.validate(ctx);
        // The context's source project key is passed back into the same context before delete, so
        // the command sees whatever this call sets on it.
        BundleDistributionUtils.setDistributionRepoKeyAndProject(ctx.getSourceProjectKey(), ctx);
        deleteCommand.delete(ctx);
        // Returns 200 when the context asks for an asynchronous delete and 204 otherwise.
        return Response.status(ctx.isAsync() ? Response.Status.OK : Response.Status.NO_CONTENT).build();
    }

    // GET v2/release_bundle/received/{name}/{version}/status
    @GET
    @Path("received/{name: .+}/{version: .+}/status")
    public Response getReceivedBundleVersionStatus(@BeanParam @NonNull final ReceivedBundleStatusContext ctx)
            throws BundleException {
        apiInputValidator.validate(ctx);
        BundleDistributionUtils.setDistributionRepoKeyAndProject(ctx.getSourceProjectKey(), ctx);
        // Include and order-by are set on the context after validation and before both commands
        // read it. This replaces any values the caller sent, so the status command is asked for
        // messages and the promotions command receives created_millis as its order.
        ctx.setInclude("messages");
        ctx.setOrderBy("created_millis");

        GetStatusResponse bundleResponse = getStatusCommand.get(ctx);
        // The status messages are copied into a new list so the addAll below appends to this copy,
        // not to the list held by the status response.
        List<EventMessage> messages = new ArrayList<>(bundleResponse.getMessages());

        GetPromotionsResponse promotionsResponse = getPromotionsCommand.get(ctx);
        // Only the first promotion in the order the command returns is used. An empty list throws
        // an internal-server BundleException naming the bundle's name and version and its source
        // project key.
        BundlePromotionSummary latestPromotion = promotionsResponse.getPromotions().stream().findFirst()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException(
                        "Could not find promotion for received bundle %s, source project key %s",
                        new Object[]{ctx.getNameAndVersion(), ctx.getSourceProjectKey()}));

        messages.addAll(latestPromotion.getMessages());
        // The reply takes its status from that promotion and its messages from both sources,
        // status messages first: two status messages plus one promotion message give three, in
        // that order.
        GetStatusResponse response = GetStatusResponse.builder().status(latestPromotion.getStatus())
                .messages(messages).build();
        return Response.status(Response.Status.OK).entity(response).build();
    }
}
