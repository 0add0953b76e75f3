/*
 * Exposes the release bundle HTTP endpoints under v2/release_bundle/internal, mostly read-only
 * lookups plus two admin-only write operations: running migrations and creating a demo bundle
 * version. Every handler follows the same order. It first passes its bound input to the shared
 * validator. It then hands the same input to exactly one command, or to the creation handler.
 * Finally it wraps the result in a JSON Response. The class-level roles let admin and user call
 * everything, except the two methods that narrow the roles to admin. The injected collaborators
 * are set once in the constructor and only read afterwards.
 */
package com.jalrenor.bh.resource;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.BundleGetDetailsCommand;
import com.jalrenor.bh.command.bundle.BundleGetPermissionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetBuildKeysCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewFiltersCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetCurrentPromotionEnvCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetGraphCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetLatestReleasedVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetNamesCommandInternal;
import com.jalrenor.bh.command.bundle.internal.BundleGetOverviewsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackageVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackagesCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionDetailsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionsEnvironmentsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionsInternalCommand;
import com.jalrenor.bh.command.bundle.internal.BundleRunMigrationsCommand;
import com.jalrenor.bh.context.request.bundle.BundleDetailsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleLatestReleasedVersionsContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectsContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleContentViewGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleOverviewGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsPaginatedGetContext;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.internal.LatestReleasedVersionsRequest;
import com.jalrenor.bh.resource.model.request.internal.RunMigrationsRequest;
import com.jalrenor.bh.resource.model.response.build.BuildKey;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleCurrentPromotionEnvironmentResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleDetailsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleIdsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.GetLatestReleasedBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundlePermissions;
import com.jalrenor.bh.resource.model.response.bundle.internal.BundleGetVersionDetailsModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleGraphResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleOverviewsResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleVersionsEnvironmentsResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterPackagesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterSourcesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageVersionsModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackagesModel;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;

/**
 * Class-level security, media types and base path apply to every handler below unless a method
 * declares its own; only runMigrations and createDemoBundleVersion override the roles.
 */
@Slf4j
@Controller
@Path("v2/release_bundle/internal")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleInternalResource {
    // Shared by every endpoint and always called before the command, so input that fails
    // validation raises BundleException before any command work starts.
    private final BundleApiInputValidator apiInputValidator;
    // Used only by the demo endpoint; all other endpoints go through a command field instead.
    private final BundleCreationHandler bundleCreationHandler;
    private final BundleGetGraphCommand getGraphCommand;
    private final BundleGetBuildKeysCommand getBuildKeysCommand;
    private final BundleGetOverviewsCommand getOverviewsCommand;
    // Backs the records_by_env endpoint, which is keyed by bundle name alone, with no version
    // segment.
    private final BundleGetVersionsEnvironmentsCommand getVersionsEnvironmentsCommand;
    private final BundleGetPackagesCommand getPackagesCommand;
    private final BundleGetPackageVersionsCommand getPackageVersionsCommand;
    private final BundleGetDetailsCommand getDetailsCommand;
    private final BundleGetContentViewCommand getContentViewCommand;
    // One instance serves two endpoints, package types and sources, through separate methods.
    private final BundleGetContentViewFiltersCommand getContentViewFiltersCommand;
    // Serves the names endpoint, scoped by the projects context rather than by a bundle name.
    private final BundleGetNamesCommandInternal getNamesCommand;
    private final BundleGetVersionDetailsCommand getVersionDetailsCommand;
    // Serves the paginated versions listing, distinct from the non-paginated version details
    // lookup.
    private final BundleGetVersionsInternalCommand getVersionsInternalCommand;
    private final BundleGetPermissionsCommand getPermissionsCommand;
    // Reachable only through the admin-restricted PUT migrations endpoint.
    private final BundleRunMigrationsCommand runMigrationsCommand;
    private final BundleGetCurrentPromotionEnvCommand getCurrentEnvCommand;
    private final BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand;

    // Injected with all collaborators at once; the suppressed warnings concern the long parameter
    // list. Lombok's @NonNull makes construction fail with a NullPointerException if any
    // dependency is missing.
    @Inject
    @SuppressWarnings({"squid:S00107", "java:S107"})
    public BundleInternalResource(@NonNull BundleApiInputValidator apiInputValidator,
                                  @NonNull BundleCreationHandler bundleCreationHandler,
                                  @NonNull BundleGetGraphCommand getGraphCommand,
                                  @NonNull BundleGetBuildKeysCommand getBuildKeysCommand,
                                  @NonNull BundleGetOverviewsCommand getOverviewsCommand,
                                  @NonNull BundleGetVersionsEnvironmentsCommand getVersionsEnvironmentsCommand,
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
                                  @NonNull BundleGetCurrentPromotionEnvCommand getCurrentEnvCommand,
                                  @NonNull BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand) {
        // The assignment order differs from the declaration order, which does not matter because
        // the fields only have to be set before the first request arrives.
        this.apiInputValidator = apiInputValidator;
        this.bundleCreationHandler = bundleCreationHandler;
        this.getGraphCommand = getGraphCommand;
        this.getBuildKeysCommand = getBuildKeysCommand;
        this.getOverviewsCommand = getOverviewsCommand;
        this.getVersionsEnvironmentsCommand = getVersionsEnvironmentsCommand;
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
    }

    /* Get the complete graph for a release bundle version */
    @GET
    @Path("/graph/{name: .+}/{version}")
    public Response getBundleGraph(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // The name pattern .+ may span slashes, while version takes the last segment, so
        // /graph/a/b/1.0 binds name a/b and version 1.0; validation runs on that bound context
        // first.
        apiInputValidator.validate(ctx);
        // Reached only after validation passed; any BundleException from the command propagates
        // out of the method unchanged.
        GetBundleGraphResponse response = getGraphCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the list of build keys for release bundle version */
    @GET
    @Path("/build/keys/{name: .+}/{version}")
    public Response getBundleBuildKeys(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Same name and version binding as the graph endpoint; the build keys come back as a plain
        // JSON array rather than a wrapper object.
        apiInputValidator.validate(ctx);
        List<BuildKey> response = getBuildKeysCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the list of packages for release bundle version */
    @GET
    @Path("/packages/{name: .+}/{version}")
    public Response getBundlePackages(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Uses the base name-and-version context, so no extra filter parameters are bound for this
        // listing.
        apiInputValidator.validate(ctx);
        BundlePackagesModel packages = getPackagesCommand.get(ctx);
        return Response.ok().entity(packages).build();
    }

    /* Get the list of package versions for release bundle version */
    @GET
    @Path("/package_versions/{name: .+}/{version}")
    public Response getBundlePackageVersions(@BeanParam @NonNull BundlePackageGetContext ctx) throws BundleException {
        // Unlike the packages endpoint, this one binds a package-specific context, so any extra
        // parameters it carries are validated together with name and version.
        apiInputValidator.validate(ctx);
        BundlePackageVersionsModel packageVersions = getPackageVersionsCommand.get(ctx);
        return Response.ok().entity(packageVersions).build();
    }

    /* Get details of a release bundle version */
    @GET
    @Path("/details/{name: .+}/{version}")
    public Response getDetails(@BeanParam @NonNull BundleDetailsGetContext ctx) throws BundleException {
        // The details context is a dedicated type, separate from the base version context that the
        // graph and keys endpoints use.
        apiInputValidator.validate(ctx);
        GetBundleDetailsResponse response = getDetailsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Retrieve the content of a release bundle version */
    @GET
    @Path("/content/{name: .+}/{version}")
    public Response getContent(@BeanParam @NonNull BundleContentViewGetContext ctx) throws BundleException {
        // Content is bound through its own context type, so any paging or filtering it carries is
        // checked here before the command sees it.
        apiInputValidator.validate(ctx);
        BundleContentViewResponse content = getContentViewCommand.get(ctx);
        return Response.ok().entity(content).build();
    }

    /* Get the package types of release bundle version artifacts */
    @GET
    @Path("/content_filters/package_types/{name: .+}/{version}")
    public Response getContentFiltersPackageTypes(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Shares the content view filters command with the sources endpoint below, calling its
        // package-types method.
        apiInputValidator.validate(ctx);
        BundleContentViewFilterPackagesResponse response = getContentViewFiltersCommand.getPackageTypes(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the sources of release bundle version artifacts */
    @GET
    @Path("/content_filters/sources/{name: .+}/{version}")
    public Response getContentFiltersSources(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Same command as the package types endpoint, but this calls getSources, so the two filter
        // lists are computed independently.
        apiInputValidator.validate(ctx);
        BundleContentViewFilterSourcesResponse response = getContentViewFiltersCommand.getSources(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the release bundle overviews */
    @GET
    @Path("/overviews")
    public Response getBundleOverviews(@BeanParam @NonNull BundleOverviewGetContext ctx) throws BundleException {
        // The path has no name or version segment; everything this lookup uses comes from whatever
        // the overview context binds.
        apiInputValidator.validate(ctx);
        GetBundleOverviewsResponse response = getOverviewsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the version records of a bundle for each environment */
    @GET
    @Path("/records_by_env/{name: .+}")
    public Response getBundleVersionsByEnv(@BeanParam @NonNull BundleVersionsPromotionsGetContext ctx) throws BundleException {
        // Only the bundle name is in the path, so the result covers that bundle's version records
        // across environments rather than one version.
        apiInputValidator.validate(ctx);
        GetBundleVersionsEnvironmentsResponse response = getVersionsEnvironmentsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get permissions */
    @GET
    @Path("/permissions/{name: .+}")
    public Response getBundlePermissions(@BeanParam @NonNull BundleVersionsGetContext ctx) throws BundleException {
        // Permissions are looked up per bundle name, through the same versions context type the
        // name-only endpoints use.
        apiInputValidator.validate(ctx);
        BundlePermissions permissions = getPermissionsCommand.get(ctx);
        return Response.ok().entity(permissions).build();
    }

    /* Get release bundle names */
    @GET
    @Path("/names")
    public Response getBundleNames(@BeanParam @NonNull ProjectsContext ctx) throws BundleException {
        // No path parameters; the projects context scopes which bundle names are returned.
        apiInputValidator.validate(ctx);
        GetBundleIdsResponse response = getNamesCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Run migrations */
    @PUT
    @Path("/migrations")
    @RolesAllowed({"admin"})
    public Response runMigrations(@NonNull RunMigrationsRequest request) throws BundleException {
        // The body is read as JSON through the class-level @Consumes, and the method-level roles
        // replace the class-level ones, so only admin gets this far.
        apiInputValidator.validate(request);
        runMigrationsCommand.run(request);
        // Success returns 200 with no entity; failures surface as the BundleException thrown by
        // the validator or the command.
        return Response.ok().build();
    }

    /* Get the details of a bundle version */
    @GET
    @Path("/version_details/{name: .+}/{version}")
    public Response getBundleVersionDetails(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Binds the same base context as the graph endpoint but returns a version details model
        // rather than a graph.
        apiInputValidator.validate(ctx);
        BundleGetVersionDetailsModel detailsModel = getVersionDetailsCommand.get(ctx);
        return Response.ok().entity(detailsModel).build();
    }

    /* Get the versions of a bundle, with a paginated input context */
    @GET
    @Path("/versions/{name: .+}")
    public Response getBundleVersions(@BeanParam @NonNull BundleVersionsPromotionsPaginatedGetContext ctx) throws BundleException {
        // Validation covers the pagination fields too, before the internal versions command reads
        // them.
        apiInputValidator.validate(ctx);
        GetBundleVersionsResponse response = getVersionsInternalCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /* Get the current environment of a specific bundle version */
    @GET
    @Path("/promotion/current_env/{name: .+}/{version}")
    public Response getCurrentBundleEnv(@BeanParam @NonNull BundleVersionBaseContext ctx) throws BundleException {
        apiInputValidator.validate(ctx);
        GetBundleCurrentPromotionEnvironmentResponse currEnv = getCurrentEnvCommand.getEnv(ctx);
        // Dereferences the command's result, so it relies on getEnv returning a non-null response;
        // the value only reaches the debug log.
        log.debug("Current promotion environment for bundle {} is {}", ctx.getNameAndVersion(), currEnv.getCurrentPromotionEnvironment());

        // The same response object that was logged is returned as the entity with status 200.
        return Response.ok().entity(currEnv).build();
    }

    /* Get the latest released bundle versions */
    @POST
    @Path("/latest_released_versions")
    public Response getLatestReleasedVersions(@BeanParam @NonNull BundleLatestReleasedVersionsContext ctx, @NonNull LatestReleasedVersionsRequest request) throws BundleException {
        // This POST binds context parameters and also reads a JSON body, and the validator checks
        // both in one call before the command receives the same pair.
        apiInputValidator.validate(ctx, request);
        GetLatestReleasedBundleVersionsResponse releasedBundleVersionsResponse = getLatestReleasedVersionsCommand.get(ctx, request);
        return Response.ok().entity(releasedBundleVersionsResponse).build();
    }

    /* create a demo bundle from existing src bundle, with the ability to create a fake creation date */
    @POST
    @Path("/demo")
    @RolesAllowed({"admin"})
    public Response createDemoBundleVersion(@BeanParam @NonNull BundleVersionInputContext ctx,
                                            @NonNull CreateBundleSourceRequest request,
                                            @QueryParam("created_millis") @Nullable Long createdMillis) throws BundleException {
        // Validation sees the context as bound from the request; the created_millis override below
        // is applied only after this call.
        apiInputValidator.validate(ctx, request);

        // update the created_millis iff the query param was added (so only then)
        if (Objects.nonNull(createdMillis)) {
            // toBuilder produces a new context object and ctx is reassigned, so the handler call
            // below sees the override; for example created_millis=5000 yields a context whose
            // createdMillis is 5000, while omitting the parameter leaves the bound context
            // untouched.
            ctx = ctx.toBuilder().createdMillis(createdMillis).build();
        }

        // Receives the possibly rebuilt context together with the unchanged source request.
        CreateBundleResponse response = bundleCreationHandler.createBundleVersion(ctx, request);
        // An async context answers 200, otherwise 201, so a synchronous creation reports Created
        // while an async one only reports acceptance of the request.
        int status = ctx.isAsync() ? 200 : 201;
        return Response.status(status).entity(response).build();
    }
}
