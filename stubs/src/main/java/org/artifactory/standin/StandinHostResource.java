// Stand-in for the host: the few host calls a user needs to feed the module, under <prefix>/host. Each is the
// consumer bridge's host call (as the request's user), which fires the producer bridge's storage events.
//   PUT    host/files/{repoPath}       deploy a file (body: its bytes)
//   GET    host/files/{repoPath}       read it
//   DELETE host/files/{repoPath}       delete a file or folder; a bare repository key deletes the repository
//   POST   host/evidence/{repoPath}    attach evidence to a stored file (body: a DSSE envelope); its path
//   PUT    host/repositories/{key}     create a repository (body: StandinRepoConfig JSON, or the query parameters
//                                      packageType (generic) and repoType (LOCAL))
//   PUT    host/builds                 upload build-info JSON (query parameter buildRepo, artifactory-build-info)
//   GET    host/events/domains         the event domains and types a webhook can subscribe to (internal=true: the
//                                      internal ones)
//   POST   host/events/subscriptions/{domain}/validate
//                                      validate a subscription of that domain (body: event_types, criteria) with the
//                                      module's validator of it: 200 with the result when valid, 400 when not
//   GET    host/bundle_names           the bundle names held in the repositories given as repoKey query parameters
//   GET    host/metrics                the module's open metrics, as the text a scraper reads
package org.artifactory.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;
import com.jalrenor.bh.metrics.provider.BundleOpenMetricsProvider;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.jfrog.jfevent.model.SubscriptionValidationResult;
import org.jfrog.jfevent.service.validator.SubscriptionValidatorBase;
import org.jfrog.metrics.model.Metric;
import org.springframework.context.ApplicationContext;

@Path("host")
@RolesAllowed({StandinUsers.ROLE_ADMIN, StandinUsers.ROLE_USER})
public class StandinHostResource {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StandinConsumerBridge bridge;
    private final ApplicationContext context;

    public StandinHostResource(StandinConsumerBridge bridge, ApplicationContext context) {
        this.bridge = bridge;
        this.context = context;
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

    @POST
    @Path("evidence/{repoPath: .+}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachEvidence(@PathParam("repoPath") String repoPath, InputStream envelope) {
        return Response.status(201).entity(Map.of("path", bridge.attachEvidence(repoPath, envelope))).build();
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

    @GET
    @Path("events/domains")
    @Produces(MediaType.APPLICATION_JSON)
    public List<BundleEventDomainInfo> getEventDomains(@QueryParam("internal") boolean internal) {
        BundleArtifactoryProducerBridge producer = context.getBean(BundleArtifactoryProducerBridge.class);
        return internal ? producer.getBundleInternalEventDomainsInfo() : producer.getBundleEventDomainsInfo();
    }

    @POST
    @Path("events/subscriptions/{domain}/validate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response validateSubscription(@PathParam("domain") String domain, Map<String, Object> body) {
        SubscriptionValidatorBase<?> validator = context.getBeansOfType(SubscriptionValidatorBase.class).values().stream()
                .<SubscriptionValidatorBase<?>>map(candidate -> candidate)
                .filter(candidate -> candidate.getNamespaces().stream().anyMatch(namespace -> namespace.getCode().equals(domain)))
                .findFirst()
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("No subscriptions to the domain %s", domain));
        SubscriptionValidationResult result = validator.validate(SubscriptionEventFilterModel.builder()
                .domain(domain)
                .eventTypes((List<String>) body.get("event_types"))
                .criteria((Map<String, Object>) body.get("criteria"))
                .build());
        return Response.status(result.getErrors().isEmpty() ? 200 : 400).entity(result).build();
    }

    @GET
    @Path("bundle_names")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getBundleNames(@QueryParam("repoKey") List<String> repoKeys) {
        return context.getBean(BundleArtifactoryProducerBridge.class).getBundleNames(repoKeys);
    }

    @GET
    @Path("metrics")
    @Produces(MediaType.TEXT_PLAIN)
    public String getMetrics() {
        // one "# TYPE name type" line a metric family, then its samples "name{label="value",...} value"
        Map<String, List<Metric>> families = context.getBean(BundleOpenMetricsProvider.class).collect().stream()
                .collect(Collectors.groupingBy(Metric::getName, LinkedHashMap::new, Collectors.toList()));
        StringBuilder text = new StringBuilder();
        families.forEach((name, samples) -> {
            text.append("# TYPE ").append(name).append(samples.getFirst().getType() == Metric.MetricType.COUNTER ? " counter\n" : " gauge\n");
            samples.forEach(sample -> text.append(name).append(labels(sample)).append(' ').append(sample.getValue()).append('\n'));
        });
        return text.append("# EOF\n").toString();
    }

    private static String labels(Metric metric) {
        return metric.getLabels() == null ? "" : metric.getLabels().entrySet().stream()
                .map(label -> label.getKey() + "=\"" + label.getValue() + "\"")
                .collect(Collectors.joining(",", "{", "}"));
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
