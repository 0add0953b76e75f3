/*
 * Serves the v2/release_bundle HTTP endpoints, most of them internal read views of a bundle or
 * bundle version, plus a migration trigger and a demo creation call. Each handler takes a context
 * bound from path and query parameters, a JSON body, or both; passes them to the shared input
 * validator first; then hands them to exactly one injected command or handler and wraps the result
 * in a response. Validation must stay ahead of the command call, so a request that fails
 * validation never reaches a command. All collaborators arrive through the constructor into final
 * fields, and the class keeps no other state between requests.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.BundleGetDetailsCommand;
import com.jalrenor.bh.command.bundle.BundleGetExistsCommand;
import com.jalrenor.bh.command.bundle.BundleGetHeadVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetPermissionsCommand;
import com.jalrenor.bh.command.bundle.BundleGetRetentionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionDependenciesCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetArtifactInCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetBuildKeysCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewFiltersCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetGraphCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetLatestReleasedVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetNamesCommandInternal;
import com.jalrenor.bh.command.bundle.internal.BundleGetOverviewsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackageVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackagesCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetStagesBoardCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionDetailsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionsInternalCommand;
import com.jalrenor.bh.command.bundle.internal.BundleRunMigrationsCommand;
import com.jalrenor.bh.command.bundle.internal.DraftBundleGetManifestCommand;
import com.jalrenor.bh.context.request.bundle.BundleDetailsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleLatestReleasedVersionsContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectsContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleContentViewGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleOverviewGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleStagesBoardGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsViewGetContext;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.filter.BundleAllowedOnEdge;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.internal.GetBundleArtifactInStageRequest;
import com.jalrenor.bh.resource.model.request.internal.LatestReleasedVersionsRequest;
import com.jalrenor.bh.resource.model.request.internal.RunMigrationsRequest;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetContext;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetRequest;
import com.jalrenor.bh.resource.model.response.build.BuildKey;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleCurrentStageResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleDetailsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleIdsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetLatestReleasedBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleBuildDependenciesModel;
import com.jalrenor.bh.resource.model.response.bundle.element.BundlePermissions;
import com.jalrenor.bh.resource.model.response.bundle.internal.BundleGetVersionDetailsModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleArtifactInStageResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleGraphResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleOverviewsResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetStagesBoardResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterPackagesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterSourcesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageVersionsModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackagesModel;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleRetentionRecordsResponse;
import com.jalrenor.bh.resource.model.response.common.GetExistsResponse;
import com.jalrenor.bh.util.BundleHandlerVersionExtractor;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.TEXT_PLAIN;

@Slf4j
@Path("v2/release_bundle")
@Controller
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleInternalResource {

    // Called first by every handler except getSystemVersion, with the same arguments the command
    // later receives.
    private final BundleApiInputValidator apiInputValidator;
    // Used only by the demo endpoint, which is the single handler here that creates anything.
    private final BundleCreationHandler bundleCreationHandler;
    private final BundleGetGraphCommand getGraphCommand;
    private final BundleGetBuildKeysCommand getBuildKeysCommand;
    private final BundleGetOverviewsCommand getOverviewsCommand;
    private final BundleGetStagesBoardCommand getStagesBoardCommand;
    private final BundleGetPackagesCommand getPackagesCommand;
    private final BundleGetPackageVersionsCommand getPackageVersionsCommand;
    private final BundleGetDetailsCommand getDetailsCommand;
    private final BundleGetContentViewCommand getContentViewCommand;
    private final BundleGetContentViewFiltersCommand getContentViewFiltersCommand;
    private final BundleGetNamesCommandInternal getNamesCommand;
    private final BundleGetVersionDetailsCommand getVersionDetailsCommand;
    private final BundleGetVersionsInternalCommand getVersionsInternalCommand;
    private final BundleGetPermissionsCommand getPermissionsCommand;
    private final BundleRunMigrationsCommand runMigrationsCommand;
    // Backs getCurrentBundleEnv; its result also feeds the debug log line there.
    private final BundleGetCurrentStageCommand getCurrentEnvCommand;
    private final BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand;
    private final BundleGetArtifactInCurrentStageCommand getArtifactInCurrentStageCommand;
    private final DraftBundleGetManifestCommand getDraftManifestCommand;
    private final BundleGetHeadVersionCommand getHeadVersionCommand;
    private final BundleGetVersionDependenciesCommand getDependenciesCommand;
    private final BundleGetExistsCommand getExistsCommand;
    private final BundleGetRetentionCommand getRetentionCommand;

    // Lombok's @NonNull on each parameter adds a null check, so a missing collaborator fails at
    // construction rather than on the first request. Parameter order differs from field order (the
    // permissions command is seventh here), but every parameter type is distinct, so a swapped
    // argument in a manual construction fails to compile instead of miswiring.
    @Inject
    public BundleInternalResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleCreationHandler bundleCreationHandler,
            @NonNull BundleGetGraphCommand getGraphCommand,
            @NonNull BundleGetBuildKeysCommand getBuildKeysCommand,
            @NonNull BundleGetOverviewsCommand getOverviewsCommand,
            @NonNull BundleGetStagesBoardCommand getStagesBoardCommand,
            @NonNull BundleGetPermissionsCommand getPermissionsCommand,
            @NonNull BundleGetPackagesCommand getPackagesCommand,
            @NonNull BundleGetPackageVersionsCommand getPackageVersionsCommand,
            @NonNull BundleGetDetailsCommand getDetailsCommand,
            @NonNull BundleGetContentViewCommand getContentViewCommand,
            @NonNull BundleGetContentViewFiltersCommand getContentViewFiltersCommand,
            @NonNull BundleGetNamesCommandInternal getNamesCommand,
            @NonNull BundleGetVersionDetailsCommand getVersionDetailsCommand,
            @NonNull BundleGetVersionsInternalCommand getVersionsInternalCommand,
            @NonNull BundleRunMigrationsCommand runMigrationsCommand,
            @NonNull BundleGetCurrentStageCommand getCurrentEnvCommand,
            @NonNull BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand,
            @NonNull BundleGetArtifactInCurrentStageCommand getArtifactInCurrentStageCommand,
            @NonNull DraftBundleGetManifestCommand getDraftManifestCommand,
            @NonNull BundleGetHeadVersionCommand getHeadVersionCommand,
            @NonNull BundleGetVersionDependenciesCommand getDependenciesCommand,
            @NonNull BundleGetExistsCommand getExistsCommand,
            @NonNull BundleGetRetentionCommand getRetentionCommand) {

        // Plain field assignment; the object holds no other state, so one instance can serve
        // concurrent requests as far as this class is concerned.
        this.apiInputValidator = apiInputValidator;
        this.bundleCreationHandler = bundleCreationHandler;
        this.getGraphCommand = getGraphCommand;
        this.getBuildKeysCommand = getBuildKeysCommand;
        this.getOverviewsCommand = getOverviewsCommand;
        this.getStagesBoardCommand = getStagesBoardCommand;
        this.getPermissionsCommand = getPermissionsCommand;
        this.getPackagesCommand = getPackagesCommand;
        this.getPackageVersionsCommand = getPackageVersionsCommand;
        this.getDetailsCommand = getDetailsCommand;
        this.getContentViewCommand = getContentViewCommand;
        this.getContentViewFiltersCommand = getContentViewFiltersCommand;
        this.getNamesCommand = getNamesCommand;
        this.getVersionDetailsCommand = getVersionDetailsCommand;
        this.getVersionsInternalCommand = getVersionsInternalCommand;
        this.runMigrationsCommand = runMigrationsCommand;
        this.getCurrentEnvCommand = getCurrentEnvCommand;
        this.getLatestReleasedVersionsCommand = getLatestReleasedVersionsCommand;
        this.getArtifactInCurrentStageCommand = getArtifactInCurrentStageCommand;
        this.getDraftManifestCommand = getDraftManifestCommand;
        this.getHeadVersionCommand = getHeadVersionCommand;
        this.getDependenciesCommand = getDependenciesCommand;
        this.getExistsCommand = getExistsCommand;
        this.getRetentionCommand = getRetentionCommand;
    }

    // The {name: .+} template lets a name contain slashes, while {version} uses the default
    // one-segment pattern. For /internal/graph/team/app/1.0 the greedy name takes "team/app" and
    // the version is "1.0", so a version can never contain a slash.
    @GET
    @Path("/internal/graph/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleGraph(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // If validation throws, the command below is never reached and the BundleException
        // propagates out of the handler.
        apiInputValidator.validate(ctx);
        final GetBundleGraphResponse response = getGraphCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Returns a bare list of build keys as the entity; an empty list serializes as an empty JSON
    // array, not as a 404.
    @GET
    @Path("/internal/build/keys/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleBuildKeys(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final List<BuildKey> response = getBuildKeysCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Uses the plain name/version context, unlike the package_versions handler below, which binds
    // its own package context.
    @GET
    @Path("/internal/packages/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundlePackages(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundlePackagesModel packages = getPackagesCommand.get(ctx);
        return Response.ok().entity(packages).build();
    }

    // BundlePackageGetContext carries more than name and version, so the validator sees a
    // different type here than in getBundlePackages.
    @GET
    @Path("/internal/package_versions/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundlePackageVersions(@BeanParam @NonNull BundlePackageGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundlePackageVersionsModel packageVersions = getPackageVersionsCommand.get(ctx);
        return Response.ok().entity(packageVersions).build();
    }

    // The details context type differs from the base version context, so validation and lookup use
    // its extra bound fields.
    @GET
    @Path("/internal/details/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getDetails(@BeanParam @NonNull BundleDetailsGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetBundleDetailsResponse response = getDetailsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // The content view has its own context type, unlike the two content filter handlers below.
    @GET
    @Path("/internal/content/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getContent(@BeanParam @NonNull BundleContentViewGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundleContentViewResponse content = getContentViewCommand.get(ctx);
        return Response.ok().entity(content).build();
    }

    // This handler and the sources handler share one filters command and differ only in which of
    // its methods they call.
    @GET
    @Path("/internal/content_filters/package_types/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getContentFiltersPackageTypes(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundleContentViewFilterPackagesResponse response = getContentViewFiltersCommand.getPackageTypes(ctx);
        return Response.ok().entity(response).build();
    }

    // Same validation and context as the package-types filter; only the command method changes to
    // getSources.
    @GET
    @Path("/internal/content_filters/sources/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getContentFiltersSources(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundleContentViewFilterSourcesResponse response = getContentViewFiltersCommand.getSources(ctx);
        return Response.ok().entity(response).build();
    }

    // No name or version segment in the path, so everything the overview command needs comes from
    // the bean-param context.
    @GET
    @Path("/internal/overviews")
    @BundleAllowedOnEdge
    public Response getBundleOverviews(@BeanParam @NonNull BundleOverviewGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetBundleOverviewsResponse response = getOverviewsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Only a name is bound; with the .+ pattern the whole remaining path, slashes included,
    // becomes the name.
    @GET
    @Path("/internal/records_by_env/{name: .+}")
    @BundleAllowedOnEdge
    public Response getStagesBoard(@BeanParam @NonNull BundleStagesBoardGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetStagesBoardResponse response = getStagesBoardCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Keyed by name only, using the versions context rather than a single-version one.
    @GET
    @Path("/internal/permissions/{name: .+}")
    @BundleAllowedOnEdge
    public Response getBundlePermissions(@BeanParam @NonNull BundleVersionsGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundlePermissions permissions = getPermissionsCommand.get(ctx);
        return Response.ok().entity(permissions).build();
    }

    // Lists names scoped by the projects context; no path parameters are bound.
    @GET
    @Path("/internal/names")
    @BundleAllowedOnEdge
    public Response getBundleNames(@BeanParam @NonNull ProjectsContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetBundleIdsResponse response = getNamesCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Admin-only: the method-level role list replaces the class-level one, so "user" callers are
    // refused. The request comes from the JSON body, not from bean parameters.
    @PUT
    @Path("/internal/migrations")
    @RolesAllowed({"admin"})
    public Response runMigrations(@NonNull RunMigrationsRequest request) throws BundleException {
        // The migration command runs only after the body passes validation; a failure there leaves
        // no migration started.
        apiInputValidator.validate(request);
        runMigrationsCommand.run(request);
        // Success returns 200 with no entity; any command failure surfaces as the thrown
        // BundleException instead.
        return Response.ok().build();
    }

    // Same name/version binding as the graph endpoint, routed to the version-details command.
    @GET
    @Path("/internal/version_details/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionDetails(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundleGetVersionDetailsModel detailsModel = getVersionDetailsCommand.get(ctx);
        return Response.ok().entity(detailsModel).build();
    }

    // Name-only path; the versions view context carries the rest of the listing parameters.
    @GET
    @Path("/internal/versions/{name: .+}")
    @BundleAllowedOnEdge
    public Response getBundleVersions(@BeanParam @NonNull BundleVersionsViewGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetBundleVersionsResponse response = getVersionsInternalCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /**
     * Get the current environment in which a bundle is sitting in the promotion chain.
     */
    @GET
    @Path("/internal/promotion/current_env/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getCurrentBundleEnv(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Validation runs before the lookup so the command sees only a checked context.
        apiInputValidator.validate(ctx);
        GetBundleCurrentStageResponse currEnv = getCurrentEnvCommand.get(ctx);
        // The placeholders defer string formatting, but both getter calls still run on every
        // request whatever the log level.
        log.debug("Current promotion environment for bundle {} is {}", ctx.getNameAndVersion(), currEnv.getCurrentPromotionEnvironment());
        return Response.ok().entity(currEnv).build();
    }

    // POST with a JSON body and admin-only access; of the request, only getFullPath() reaches the
    // command.
    @POST
    @Path("/internal/artifact_in_current_stage")
    @RolesAllowed({"admin"})
    public Response getArtifactInCurrentStage(@NonNull GetBundleArtifactInStageRequest request) throws BundleException {
        apiInputValidator.validate(request);
        final GetBundleArtifactInStageResponse response = getArtifactInCurrentStageCommand.get(request.getFullPath());
        return Response.ok().entity(response).build();
    }

    // Overrides the class-level JSON output with plain text and binds no parameters, so there is
    // nothing to validate and no BundleException is declared.
    @GET
    @Produces(TEXT_PLAIN)
    @Path("/internal/system/version")
    @BundleAllowedOnEdge
    public Response getSystemVersion() {
        // The version string comes from a static utility, not from an injected command.
        final String version = BundleHandlerVersionExtractor.getBundleHandlerServiceVersion();
        return Response.ok(version).build();
    }

    // Has neither its own role list nor @BundleAllowedOnEdge, so the class-level admin/user roles
    // govern it.
    @POST
    @Path("/internal/latest_released_versions")
    public Response getLatestReleasedVersions(@BeanParam @NonNull BundleLatestReleasedVersionsContext ctx,
                                              @NonNull LatestReleasedVersionsRequest request) throws BundleException {

        // Context and body are validated together, and the same pair goes to the command.
        apiInputValidator.validate(ctx, request);
        GetLatestReleasedBundleVersionsResponse releasedBundleVersionsResponse = getLatestReleasedVersionsCommand.get(ctx, request);
        return Response.ok().entity(releasedBundleVersionsResponse).build();
    }

    // Returns the manifest model itself as the JSON entity.
    @GET
    @Path("/internal/draft_manifest/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getDraftBundleManifest(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        BundleManifest bundleManifest = getDraftManifestCommand.get(ctx);
        return Response.ok().entity(bundleManifest).build();
    }

    /**
     * @param request is similar to the create one with the addition of optional "created_millis" query param.
     * If given, the "created_millis" of the context is overridden with this param.
     */
    @POST
    @Path("/internal/demo")
    @RolesAllowed({"admin"})
    public Response createDemoBundleVersion(@BeanParam @NonNull BundleVersionInputContext ctx, @NonNull CreateBundleSourceRequest request,
                                    @Nullable @QueryParam("created_millis") Long createdMillis) throws BundleException {
        // Validation happens before the created_millis override, so the query value is not itself
        // passed to the validator.
        apiInputValidator.validate(ctx, request);
        // An absent created_millis binds as null and leaves the context untouched.
        if (Objects.nonNull(createdMillis)) {
            // toBuilder copies the validated context and replaces only createdMillis; reassigning
            // ctx makes the creation handler and the isAsync check below see the rebuilt copy.
            // With created_millis=1000, the handler receives a context whose createdMillis is 1000
            // and whose other fields are unchanged.
            ctx = ctx.toBuilder().createdMillis(createdMillis).build();
        }
        CreateBundleResponse response = bundleCreationHandler.createBundleVersion(ctx, request);
        // An async request answers 200 OK, since the version may not exist yet; a synchronous one
        // answers 201 Created. Both carry the creation response as the entity.
        return Response.
                status(ctx.isAsync() ? Response.Status.OK.getStatusCode() : Response.Status.CREATED.getStatusCode()).
                entity(response).
                build();
    }

    // HEAD carries no body, so the checksum travels only in the X-Checksum-Sha256 header. This
    // path and the two after it have no /internal prefix.
    @HEAD
    @Path("/records/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionSha256(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // The context is validated before the lookup, just as in the GET handlers.
        apiInputValidator.validate(ctx);
        final String xraySha256 = getHeadVersionCommand.getBundleXraySha256(ctx);
        return Response.
                ok().
                header("X-Checksum-Sha256", xraySha256).
                build();
    }

    // Binds the version-get context rather than the base version context used by existence and
    // HEAD.
    @GET
    @Path("/dependencies/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionDependencies(@BeanParam @NonNull BundleVersionGetContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final BundleBuildDependenciesModel dependencies = getDependenciesCommand.get(ctx);
        return Response.ok().entity(dependencies).build();
    }

    // Existence comes back as a JSON entity from the command rather than as a status code.
    @GET
    @Path("/existence/{name: .+}/{version}")
    @BundleAllowedOnEdge
    public Response getBundleVersionExists(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        final GetExistsResponse response = getExistsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    // Uses plain {name} without the .+ pattern, so unlike the other name paths this name cannot
    // contain a slash. The query criteria come in the POST body.
    @POST
    @Path("/retention/records/{name}")
    public Response getReleaseBundlesRetention(@BeanParam @NonNull BundleRetentionGetContext ctx,
                                               @NonNull BundleRetentionGetRequest req) throws BundleException {
        // Context and body are validated together before the retention command reads them.
        apiInputValidator.validate(ctx, req);
        final BundleRetentionRecordsResponse response = getRetentionCommand.get(ctx, req);
        return Response.ok().entity(response).build();
    }

}
