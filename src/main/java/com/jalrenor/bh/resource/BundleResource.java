/*
 * Exposes REST endpoints under v2/release_bundle for creating, updating, finalizing, reading,
 * tagging, deleting, searching and copying bundle versions. Every method follows the same path:
 * JAX-RS builds a request context from the URL and request parameters via @BeanParam, the shared
 * BundleApiInputValidator is called with that context (and the JSON body when there is one), and
 * only then is the matching command or the creation handler invoked. The method then maps the
 * outcome to an HTTP status. The class keeps no per-request state, only the collaborators injected
 * once at construction.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.BundleDeleteCommand;
import com.jalrenor.bh.command.bundle.BundleGetByArtifactCommand;
import com.jalrenor.bh.command.bundle.BundleGetGroupsCommand;
import com.jalrenor.bh.command.bundle.BundleGetNamesCommand;
import com.jalrenor.bh.command.bundle.BundleGetSignatureCommand;
import com.jalrenor.bh.command.bundle.BundleGetStatusCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionLatestCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionsCommand;
import com.jalrenor.bh.command.bundle.BundleTagCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsCommand;
import com.jalrenor.bh.context.request.bundle.BundleGroupsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionFinalizeContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.BundlesByArtifactContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.copy.BundleCopyContext;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.model.request.bundle.BundleTagRequest;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.bundle.UpdateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.copy.CreateBundleCopyRequest;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.FinalizeBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleGroupsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleIdsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundlesByArtifactResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundlesResponse;
import com.jalrenor.bh.resource.model.response.bundle.SetBundleTagResponse;
import com.jalrenor.bh.resource.model.response.bundle.UpdateBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModelWithSha256;
import com.jalrenor.bh.resource.model.response.common.GetStatusResponse;
import com.jalrenor.bh.resource.model.response.copy.BundleCopyResponse;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.stereotype.Controller;

@Controller
@Path("v2/release_bundle")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@RolesAllowed({"admin", "user"})
public class BundleResource {
    // All collaborators are final and assigned only in the constructor, so each request works
    // against the same fixed set of commands.
    private final BundleApiInputValidator apiInputValidator;
    private final BundleCreationHandler bundleCreationHandler;
    private final BundleGetNamesCommand getNamesCommand;
    private final BundleGetStatusCommand getStatusCommand;
    private final BundleGetGroupsCommand getGroupsCommand;
    private final BundleGetVersionCommand getVersionCommand;
    private final BundleGetVersionLatestCommand getVersionLatestCommand;
    private final BundleGetVersionsCommand getVersionsCommand;
    private final BundleGetSignatureCommand getSignatureCommand;
    private final BundleDeleteCommand deleteCommand;
    private final BundleGetByArtifactCommand getBundleByArtifactCommand;
    private final BundleTagCommand setBundleTagCommand;
    private final BundleCopyArtifactsCommand copyArtifactsCommand;

    // Lombok's @NonNull adds a null check for each parameter, so construction fails with a
    // NullPointerException if any collaborator is absent. Note that getBundlesByArtifactCommand is
    // stored in the field getBundleByArtifactCommand.
    @Inject
    public BundleResource(@NonNull BundleApiInputValidator apiInputValidator,
                          @NonNull BundleCreationHandler bundleCreationHandler,
                          @NonNull BundleGetNamesCommand getNamesCommand,
                          @NonNull BundleGetVersionCommand getVersionCommand,
                          @NonNull BundleGetVersionLatestCommand getVersionLatestCommand,
                          @NonNull BundleGetVersionsCommand getVersionsCommand,
                          @NonNull BundleGetSignatureCommand getSignatureCommand,
                          @NonNull BundleGetStatusCommand getStatusCommand,
                          @NonNull BundleGetGroupsCommand getGroupsCommand,
                          @NonNull BundleDeleteCommand deleteCommand,
                          @NonNull BundleGetByArtifactCommand getBundlesByArtifactCommand,
                          @NonNull BundleTagCommand setBundleTagCommand,
                          @NonNull BundleCopyArtifactsCommand copyArtifactsCommand) {
        this.apiInputValidator = apiInputValidator;
        this.bundleCreationHandler = bundleCreationHandler;
        this.getNamesCommand = getNamesCommand;
        this.getVersionCommand = getVersionCommand;
        this.getVersionLatestCommand = getVersionLatestCommand;
        this.getVersionsCommand = getVersionsCommand;
        this.getSignatureCommand = getSignatureCommand;
        this.getStatusCommand = getStatusCommand;
        this.getGroupsCommand = getGroupsCommand;
        this.deleteCommand = deleteCommand;
        this.getBundleByArtifactCommand = getBundlesByArtifactCommand;
        this.setBundleTagCommand = setBundleTagCommand;
        this.copyArtifactsCommand = copyArtifactsCommand;
    }

    // Creation is routed to the base path with no extra segment; the PATCH endpoint below shares
    // the same path and context type.
    @POST
    public Response createBundleVersion(@BeanParam @NonNull BundleVersionInputContext ctx,
                                        @NonNull CreateBundleSourceRequest request) throws BundleException {
        // Validate.
        apiInputValidator.validate(ctx, request);
        // Create bundle.
        CreateBundleResponse response = bundleCreationHandler.createBundleVersion(ctx, request);
        // 201 Created is returned only for a real, synchronous creation. A dry run or an async
        // request gets 200; for example dryRun=false with async=true yields 200, and dryRun=false
        // with async=false yields 201.
        return Response.status(ctx.isDryRun() || ctx.isAsync() ? 200 : 201)
                .entity(response)
                .build();
    }

    // Uses the same validator overload shape as creation but with the update body; the result is
    // always 200, whatever async or dry-run flags the context carries.
    @PATCH
    public Response updateBundleVersion(@BeanParam @NonNull BundleVersionInputContext ctx,
                                        @NonNull UpdateBundleSourceRequest request) throws BundleException {
        // Validate.
        apiInputValidator.validate(ctx, request);
        // Update bundle.
        UpdateBundleResponse response = bundleCreationHandler.updateBundleVersion(ctx, request);
        return Response.status(200)
                .entity(response)
                .build();
    }

    // The name template uses the regex .+, which can match slashes, so a name spanning several
    // path segments is captured whole; JAX-RS still binds the last segment before /finalize to
    // version.
    @POST
    @Path("/{name: .+}/{version}/finalize")
    public Response finalizeBundleVersion(@BeanParam @NonNull BundleVersionFinalizeContext ctx) throws BundleException {
        // Validate.
        apiInputValidator.validate(ctx);
        // Finalize bundle.
        FinalizeBundleResponse response = bundleCreationHandler.finalizeBundleVersion(ctx);
        return Response.status(200)
                .entity(response)
                .build();
    }

    // Read endpoints carry BundleAllowedOnEdge, while create, update, finalize, tag and copy do
    // not.
    @GET
    @Path("/names")
    @BundleAllowedOnEdge
    public Response getBundleNames(@BeanParam @NonNull ProjectRepositoryBaseContext ctx) throws BundleException {
        // Validation comes first so the command only runs on input the validator has already
        // processed.
        apiInputValidator.validate(ctx);
        GetBundleIdsResponse response = getNamesCommand.get(ctx);
        return Response.ok()
                .entity(response)
                .build();
    }

    @GET
    @Path("/groups")
    @BundleAllowedOnEdge
    public Response getBundleGroups(@BeanParam @NonNull BundleGroupsGetContext ctx) throws BundleException {
        // Same validate-then-query pattern as the other reads; the groups-specific context decides
        // which parameters are bound.
        apiInputValidator.validate(ctx);
        GetBundleGroupsResponse response = getGroupsCommand.get(ctx);
        return Response.ok()
                .entity(response)
                .build();
    }

    // Lists the versions of one bundle; the .+ name pattern means a name with slashes must not end
    // in a segment that the more specific /records templates would claim.
    @GET
    @Path("/records/{name: .+}")
    @BundleAllowedOnEdge
    public Response getBundleVersions(@BeanParam @NonNull BundleVersionsGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        GetBundlesResponse response = getVersionsCommand.get(ctx);
        return Response.ok()
                .entity(response)
                .build();
    }

    // The body and checksum header are assembled by buildGetVersionResponse, shared with the
    // latest-version endpoint.
    @GET
    @Path("/records/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersion(@BeanParam @NonNull BundleVersionGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        BundleDescriptorModelWithSha256 descriptorWithSha256 = getVersionCommand.get(ctx);
        return buildGetVersionResponse(descriptorWithSha256);
    }

    // Under JAX-RS matching rules, the template with more literal characters wins, so
    // /records/x/latest reaches this method rather than getBundleVersion with version "latest".
    @GET
    @Path("/records/{name: .+}/latest")
    @BundleAllowedOnEdge
    public Response getBundleVersionLatest(@BeanParam @NonNull BundleVersionsGetContext ctx) throws BundleException {
        // Reuses BundleVersionsGetContext, the same context type as the version list, since no
        // version segment is bound here.
        apiInputValidator.validate(ctx);
        BundleDescriptorModelWithSha256 descriptorWithSha256 = getVersionLatestCommand.get(ctx);
        return buildGetVersionResponse(descriptorWithSha256);
    }

    // The DSSE Envelope from the signing library is returned as-is, so its JSON form is whatever
    // the registered provider produces for that type.
    @GET
    @Path("/signatures/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionSignature(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        // The command's Envelope is the response entity with no status mapping beyond 200.
        Envelope envelope = getSignatureCommand.get(ctx);
        return Response.ok().entity(envelope).build();
    }

    @GET
    @Path("/statuses/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionStatus(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // The base context carries only the name and version pair, which is all the status lookup
        // needs.
        apiInputValidator.validate(ctx);
        GetStatusResponse response = getStatusCommand.get(ctx);
        return Response.ok()
                .entity(response)
                .build();
    }

    // Uses the same /records/{name}/{version} path as getBundleVersion; JAX-RS separates the two
    // by HTTP method.
    @DELETE
    @Path("/records/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response deleteBundleVersion(@BeanParam @NonNull BundleVersionDeleteContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        deleteCommand.delete(ctx);
        // Neither branch sends a body. 200 signals an async delete was accepted; 204 signals a
        // synchronous delete finished.
        return Response.status(ctx.isAsync() ? 200 : 204)
                .build();
    }

    @GET
    @Path("/search-by-artifact")
    @BundleAllowedOnEdge
    public Response getBundlesByArtifact(@BeanParam @NonNull BundlesByArtifactContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        // The command method name suggests lookup by artifact path and SHA-256; which fields are
        // required is decided by BundlesByArtifactContext and the validator.
        GetBundlesByArtifactResponse response = getBundleByArtifactCommand.getBundlesByArtifactPathAndSha256(ctx);
        return Response.ok()
                .entity(response)
                .build();
    }

    // The tag is replaced through PUT with a JSON body, unlike deleteBundleTag, which needs only
    // the path.
    @PUT
    @Path("/records/{name: .+}/{version}/tag")
    public Response setBundleTag(
            @BeanParam @NonNull BundleVersionBaseContext ctx, @NonNull BundleTagRequest request
    ) throws BundleException {
        apiInputValidator.validate(ctx, request);
        // The command's response object is echoed back with 200.
        SetBundleTagResponse response = setBundleTagCommand.setBundleTag(ctx, request);
        return Response.ok()
                .entity(response)
                .build();
    }

    @DELETE
    @Path("/records/{name: .+}/{version}/tag")
    public Response deleteBundleTag(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // No body is read here, so only the context is validated before the tag is removed.
        apiInputValidator.validate(ctx);
        setBundleTagCommand.removeBundleTag(ctx);
        // The result is always 204 with no body, since removeBundleTag returns nothing to report.
        return Response.status(204)
                .build();
    }

    // Copies the artifacts of an existing bundle version, driven by the request body.
    @POST
    @Path("/records/{name: .+}/{version}/copy")
    public Response copyBundleArtifacts(@BeanParam @NonNull BundleCopyContext ctx,
                                        @NonNull CreateBundleCopyRequest request) throws BundleException {
        // Validate the required parameters
        apiInputValidator.validate(ctx, request);
        // Copy the artifacts for the bundle
        BundleCopyResponse response = copyArtifactsCommand.copy(ctx, request);
        // Mirrors createBundleVersion without the dry-run case: a synchronous copy gets 201, an
        // async one gets 200.
        return Response.status(ctx.isAsync() ? 200 : 201)
                .entity(response)
                .build();
    }

    // Splits the command result so the client gets the descriptor alone as the JSON body and the
    // digest separately in a header.
    @NonNull
    private Response buildGetVersionResponse(@NonNull BundleDescriptorModelWithSha256 descriptorWithSha256) {
        Response.ResponseBuilder responseBuilder = Response.ok().entity(descriptorWithSha256.getDescriptor());
        // The X-Checksum-Sha256 header is sent only when a digest is present; a null digest leaves
        // the header out instead of sending an empty value.
        if (Objects.nonNull(descriptorWithSha256.getSha256())) {
            responseBuilder.header("X-Checksum-Sha256", descriptorWithSha256.getSha256());
        }
        return responseBuilder.build();
    }
}
