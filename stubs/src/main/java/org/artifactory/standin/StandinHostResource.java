// Stand-in for the host: the few host calls a user needs to feed the module, under <prefix>/host. Each is the
// consumer bridge's host call (as the request's user), which fires the producer bridge's storage events.
//   PUT    host/files/{repoPath}       deploy a file (body: its bytes)
//   GET    host/files/{repoPath}       read it
//   DELETE host/files/{repoPath}       delete a file or folder; a bare repository key deletes the repository
//   PUT    host/repositories/{key}     create a repository (body: StandinRepoConfig JSON, or the query parameters
//                                      packageType (generic) and repoType (LOCAL))
//   PUT    host/builds                 upload build-info JSON (query parameter buildRepo, artifactory-build-info)
package org.artifactory.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;

@Path("host")
@RolesAllowed({StandinUsers.ROLE_ADMIN, StandinUsers.ROLE_USER})
public class StandinHostResource {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StandinConsumerBridge bridge;

    public StandinHostResource(StandinConsumerBridge bridge) {
        this.bridge = bridge;
    }

    @PUT
    @Path("files/{repoPath: .+}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deployFile(@PathParam("repoPath") String repoPath, InputStream content) {
        return Response.status(201).entity(bridge.deployFile(repoPath, content)).build();
    }

    @GET
    @Path("files/{repoPath: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadFile(@PathParam("repoPath") String repoPath) {
        return Response.ok(bridge.downloadFile(repoPath)).build();
    }

    @DELETE
    @Path("files/{repoPath: .+}")
    public Response deleteFile(@PathParam("repoPath") String repoPath) {
        bridge.deleteFileAsHost(repoPath);
        return Response.noContent().build();
    }

    @PUT
    @Path("repositories/{key}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createRepository(@PathParam("key") String key, @QueryParam("packageType") String packageType,
                                     @QueryParam("repoType") String repoType, byte[] body) {
        StandinRepoConfig config = new StandinRepoConfig(key, packageType, repoType);
        if (body != null && body.length > 0) {
            StandinRepoConfig given = readConfig(body);
            config = new StandinRepoConfig(key, given.packageType(), given.repoType(), given.projectKey(),
                    given.environments(), given.repositories(), given.defaultDeploymentRepo());
        }
        bridge.createRepository(config);
        return Response.status(201).entity(config).build();
    }

    @PUT
    @Path("builds")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadBuildInfo(@QueryParam("buildRepo") String buildRepo, byte[] json) {
        return Response.status(201).entity(bridge.uploadBuildInfo(json, buildRepo)).build();
    }

    private static StandinRepoConfig readConfig(byte[] body) {
        try {
            return MAPPER.readValue(body, StandinRepoConfig.class);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid repository configuration: %s",
                    e.getMessage());
        }
    }
}
