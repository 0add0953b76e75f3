// Stand-in for the host: starts the module as the host does. Opens the database, builds the users, crypto and
// consumer bridge, builds the module's Spring context (BundleServiceBeansConfig with StandinHostConfig), runs the
// database converter, hands the producer bridge to the consumer bridge and calls its onContextCreated(), and serves
// the context's JAX-RS resources (with BundleFilterRegistrar) and StandinHostResource with Jersey on 127.0.0.1 under
// /lifecycle/api. Everything else on the server answers 404 (so GET /access/api/v2/lifecycle, which the module calls,
// finds no Access service). Used by StandinMain and by tests.
package org.artifactory.standin;

import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.config.BundleServiceBeansConfig;
import com.jalrenor.bh.dao.converter.BundleDatabaseConverter;
import com.jalrenor.bh.resource.filter.BundleFilterRegistrar;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.Path;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.internal.inject.Providers;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.postgresql.Driver;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

@Slf4j
public final class StandinServer implements AutoCloseable {
    public static final String API_PREFIX = "/lifecycle/api";
    // Jersey warns that resource instances "will be ignored" as providers, though it serves them as resources
    private static final Logger JERSEY_PROVIDERS_LOG = Logger.getLogger(Providers.class.getName());

    private final HttpServer httpServer;
    private final AnnotationConfigApplicationContext context;
    private final StandinConsumerBridge bridge;
    private final StandinUsers users;
    private final URI baseUri;

    private StandinServer(HttpServer httpServer, AnnotationConfigApplicationContext context,
                          StandinConsumerBridge bridge, StandinUsers users, URI baseUri) {
        this.httpServer = httpServer;
        this.context = context;
        this.bridge = bridge;
        this.users = users;
        this.baseUri = baseUri;
    }

    public static StandinServer start(StandinSettings settings) throws IOException {
        JERSEY_PROVIDERS_LOG.setLevel(Level.SEVERE);
        StandinUsers users = StandinUsers.load(settings.getUsersFile().orElse(null));
        DataSource dataSource = new SimpleDriverDataSource(new Driver(), settings.getJdbcUrl(),
                settings.getJdbcUser(), settings.getJdbcPassword());
        StandinCrypto crypto = new StandinCrypto(settings);
        StandinConsumerBridge bridge = new StandinConsumerBridge(settings, dataSource, users, crypto);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.registerBean("dataSource", DataSource.class, () -> dataSource);
            context.registerBean("standinConsumerBridge", StandinConsumerBridge.class, () -> bridge);
            context.registerBean("standinCrypto", StandinCrypto.class, () -> crypto);
            context.register(StandinHostConfig.class, BundleServiceBeansConfig.class);
            context.refresh();
            BundleArtifactoryProducerBridge producerBridge = context.getBean(BundleArtifactoryProducerBridge.class);
            bridge.setProducerBridge(producerBridge);
            context.getBean(BundleDatabaseConverter.class).convert();
            producerBridge.onContextCreated();

            URI baseUri = URI.create("http://127.0.0.1:" + settings.getPort() + API_PREFIX + "/");
            HttpServer httpServer = JdkHttpServerFactory.createHttpServer(
                    URI.create("http://127.0.0.1:" + settings.getPort() + API_PREFIX),
                    application(context, bridge, users), false);
            httpServer.createContext("/", StandinServer::notFound);
            httpServer.start();
            log.info("Stand-in host serving the module at {}", baseUri);
            return new StandinServer(httpServer, context, bridge, users, baseUri);
        } catch (RuntimeException e) {
            context.close();
            closeBridge(bridge);
            throw e;
        }
    }

    // The base of the module's API, ending in "/" (resolve "v2/release_bundle" against it)
    public URI baseUri() {
        return baseUri;
    }

    public AnnotationConfigApplicationContext context() {
        return context;
    }

    public StandinConsumerBridge bridge() {
        return bridge;
    }

    public StandinUsers users() {
        return users;
    }

    @Override
    public void close() {
        httpServer.stop(0);
        context.close();
        closeBridge(bridge);
    }

    private static ResourceConfig application(AnnotationConfigApplicationContext context,
                                              StandinConsumerBridge bridge, StandinUsers users) {
        ResourceConfig application = new ResourceConfig();
        context.getBeansWithAnnotation(Path.class).forEach((name, resource) -> {
            if (AopUtils.isAopProxy(resource)) {
                log.warn("Resource bean {} is a proxy; Jersey may not see its @Path", name);
            }
            application.register(resource);
        });
        application.register(new BundleFilterRegistrar(context.getBean(BundleEntitlementService.class)));
        application.register(new StandinHostResource(bridge, context));
        application.register(new StandinAuthFilter(users));
        application.register(RolesAllowedDynamicFeature.class);
        application.register(JacksonFeature.withoutExceptionMappers());
        application.register(StandinErrors.BundleExceptionMapper.class);
        application.register(StandinErrors.UnexpectedExceptionMapper.class);
        return application;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = StandinErrors.json(404, "Not found: " + exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void closeBridge(StandinConsumerBridge bridge) {
        try {
            bridge.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
