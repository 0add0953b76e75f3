/*
 * Groups read-only helper lookups under v2/release_bundle: signing keys, a build's bundle
 * relation, environments, a bundle version's environment and source build details. Most handlers
 * run the shared validator, on a bean-parameter context when there is one and in its no-argument
 * form when the inputs are plain path and query parameters. They then pass those inputs to a
 * dedicated command and return its result as 200 JSON. The all-environments handler is the
 * exception: it is limited to admin and called without validation.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.util.BundleGetAllEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetBuildRelationCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetSigningKeysCommand;
import com.jalrenor.bh.command.util.BundleGetSourceBuildCommand;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.resource.model.response.util.BundleBuildRelationResponse;
import com.jalrenor.bh.resource.model.response.util.BundleEnvironmentResponse;
import com.jalrenor.bh.resource.model.response.util.BundleEnvironmentsResponse;
import com.jalrenor.bh.resource.model.response.util.BundleSigningKeysResponse;
import com.jalrenor.bh.resource.model.response.util.BundleSourceBuildResponse;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

@Controller
@Path("v2/release_bundle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed({"admin", "user"})
public class BundleUtilsResource {

    private final BundleApiInputValidator apiInputValidator;
    private final BundleGetSigningKeysCommand bundleGetSigningKeysCommand;
    private final BundleGetSourceBuildCommand bundleGetSourceBuildCommand;
    private final BundleGetEnvironmentCommand bundleGetEnvironmentCommand;
    private final BundleGetEnvironmentsCommand bundleGetEnvironmentsCommand;
    private final BundleGetAllEnvironmentsCommand bundleGetAllEnvironmentsCommand;
    private final BundleGetBuildRelationCommand bundleGetBuildRelationCommand;

    // Lombok's @NonNull turns a null argument into NullPointerException at construction, so every
    // command field is set.
    @Inject
    public BundleUtilsResource(@NonNull BundleApiInputValidator apiInputValidator,
                               @NonNull BundleGetSigningKeysCommand bundleGetSigningKeysCommand,
                               @NonNull BundleGetSourceBuildCommand bundleGetSourceBuildCommand,
                               @NonNull BundleGetEnvironmentCommand bundleGetEnvironmentCommand,
                               @NonNull BundleGetEnvironmentsCommand bundleGetEnvironmentsCommand,
                               @NonNull BundleGetAllEnvironmentsCommand bundleGetAllEnvironmentsCommand,
                               @NonNull BundleGetBuildRelationCommand bundleGetBuildRelationCommand) {
        this.apiInputValidator = apiInputValidator;
        this.bundleGetSigningKeysCommand = bundleGetSigningKeysCommand;
        this.bundleGetSourceBuildCommand = bundleGetSourceBuildCommand;
        this.bundleGetEnvironmentCommand = bundleGetEnvironmentCommand;
        this.bundleGetEnvironmentsCommand = bundleGetEnvironmentsCommand;
        this.bundleGetAllEnvironmentsCommand = bundleGetAllEnvironmentsCommand;
        this.bundleGetBuildRelationCommand = bundleGetBuildRelationCommand;
    }

    /**
     * @return the signing keys, optionally for a given release bundle name.
     */
    @GET
    @Path("/signing_keys")
    public Response getBundleSigningKeys(@BeanParam @NonNull final ProjectRepositoryBaseContext ctx,
                                         @QueryParam("release_bundle_name") @Nullable String bundleName)
            throws BundleException {
        // release_bundle_name is optional; when the query omits it, the command receives null.
        apiInputValidator.validate(ctx);
        BundleSigningKeysResponse response = bundleGetSigningKeysCommand.get(ctx, bundleName);
        return Response.ok().entity(response).build();
    }

    /**
     * @return the release bundle relation of a build.
     */
    @GET
    @Path("/relations/builds/{name:.+}")
    public Response getBundleBuildRelation(
            @PathParam("name") @NonNull String buildName,
            @QueryParam("build_repository") @Nullable String buildRepo) throws BundleException {
        // The build name template .+ lets the name contain slashes, so relations/builds/team/app
        // gives team/app. With no context to check, only the no-argument validation runs, and
        // build_repository arrives as null when absent.
        apiInputValidator.validate();
        BundleBuildRelationResponse response = bundleGetBuildRelationCommand.get(buildName, buildRepo);
        return Response.ok().entity(response).build();
    }

    /**
     * @return a list of environments.
     */
    @GET
    @Path("/environments")
    public Response getEnvironments(@BeanParam @NonNull final ProjectRepositoryBaseContext ctx)
            throws BundleException {
        // Environments are looked up with the validated context; unlike the all-environments
        // route, this one is open to the user role as well.
        apiInputValidator.validate(ctx);
        BundleEnvironmentsResponse response = bundleGetEnvironmentsCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /**
     * @return a list of all environments.
     */
    @GET
    @RolesAllowed({"admin"})
    @Path("/environments/all")
    public Response getAllEnvironments() {
        // The method-level role list narrows the class-level one to admin only; no validator call
        // runs here, and the method declares no BundleException.
        BundleEnvironmentsResponse response = bundleGetAllEnvironmentsCommand.get();
        return Response.ok().entity(response).build();
    }

    /**
     * @return the environment of a release bundle version.
     */
    @GET
    @Path("/environments/{name}/{version}/{selector}")
    public Response getBundleEnvironment(@BeanParam @NonNull final BundleSelectorBaseContext ctx)
            throws BundleException {
        // Name, version and selector are each a single segment here, so on this route a name
        // cannot contain a slash.
        apiInputValidator.validate(ctx);
        BundleEnvironmentResponse response = bundleGetEnvironmentCommand.get(ctx);
        return Response.ok().entity(response).build();
    }

    /**
     * @return the source build information.
     */
    @GET
    @Path("/builds/{name}/{number}/{started}")
    public Response getBundleSourceBuild(@PathParam("name") @NonNull String buildName,
                                         @PathParam("number") @NonNull String buildNumber,
                                         @PathParam("started") @NonNull String buildStarted,
                                         @QueryParam("build_repository") @Nullable String buildRepo,
                                         @QueryParam("include_dependencies") boolean includeDependencies)
            throws BundleException {
        // include_dependencies is a primitive boolean, so JAX-RS supplies false when the query
        // omits it.
        apiInputValidator.validate();
        // Arguments go to the command in the order name, number, repository, started, not the
        // path's order of name, number, started. Keep this order when editing either side: all are
        // strings, so a swap would still compile.
        BundleSourceBuildResponse response = bundleGetSourceBuildCommand.get(buildName, buildNumber, buildRepo,
                buildStarted, includeDependencies);
        return Response.ok().entity(response).build();
    }
}
