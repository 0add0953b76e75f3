/*
 * Runs the migration handler against a running service. The inputs are rows inserted with plain
 * SQL in old formats, plus an old manifest signed and stored through the service's own beans. The
 * three tests run in fixed order and share both the database and the migration state. The first
 * resets the state and migrates everything, the second adds an old row and expects the completed
 * handler to leave it alone, and the third resets again with a row that makes one migration fail.
 */
package com.jalrenor.bh.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.support.TestService;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The migrations m01..m14 run through BundleMigrationHandler on old-format rows (plain SQL) and an old (V1) manifest
 * signed and stored through the code's own services.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BundleMigrationHandlerTest {
    /**
     * Insert for a release_bundle row; the placeholders are id, name, status code and schema code,
     * while repository, version, creator and creation time are fixed.
     */
    private static final String BUNDLE = """
            INSERT INTO release_bundle (bundle_id, bundle_repository, bundle_name, bundle_version, bundle_service_id,
             bundle_status, bundle_created, bundle_created_by, bundle_schema) VALUES (?, 'release-bundles-v2', ?, '1.0', 'svc', ?, 1700000000000, 'admin', ?)""";
    /**
     * Old-format manifest for one artifact; the placeholder takes the file's sha256, so it matches
     * the deployed content.
     */
    private static final String V1_MANIFEST = """
            {"schema_version": "1.0", "service_id": "svc", "created_by": "admin", "created": "2023-11-14T22:13:20.000Z",
             "created_millis": 1700000000000, "artifacts": [{"path": "generic-local/app/one.txt", "checksum": "%s",
             "source_repository_key": "generic-local", "package_type": "generic", "size": 3, "properties": []}]}""";
    private static TestService service;
    private static JdbcTemplate sql;
    private static BundleMigrationHandler handler;
    private static BundleMigrationConfig config;

    @BeforeAll
    static void start() throws InterruptedException {
        service = TestService.start("migration_handler");
        service.deploy("generic-local", "generic", "app/one.txt", "one");
        // a current version first: it makes the bundles' repository and the signing key, and must stay untouched
        service.createVersion("current", "1.0", "generic-local/app/one.txt").expect(201);
        var context = service.server().context();
        // Beans come from the running service, so the test and the service share one database and
        // one migration state.
        sql = new JdbcTemplate(context.getBean(DataSource.class));
        handler = context.getBean(BundleMigrationHandler.class);
        config = context.getBean(BundleMigrationConfig.class);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    @Order(1)
    void oldRowsAndManifestAreBroughtToTheCurrentFormat() {
        var context = service.server().context();
        var sha256 = DigestUtils.sha256Hex("one");
        // V1 record (status V1 COMPLETED = 3) with its V1 manifest at release-bundle.evd
        sql.update(BUNDLE, 901L, "old", 3, 0);
        // Signs the V1 manifest with the default signing key under a release-bundle media type,
        // then stores it at the old release-bundle.evd path.
        var envelope = context.getBean(CryptoDsseSignaturesService.class).createSignature("default-signing-key",
                "application/vnd.jalrenor.release-bundle+json", V1_MANIFEST.formatted(sha256).getBytes(StandardCharsets.UTF_8));
        context.getBean(BundleEnvelopeService.class).storeEnvelope("release-bundles-v2/old/1.0/release-bundle.evd", envelope);
        // promotion in schema V4 with status V1 COMPLETED (3)
        sql.update("""
                INSERT INTO release_bundle_promotion (promotion_id, promotion_bundle_id, promotion_environment,
                 promotion_service_id, promotion_status, promotion_created, promotion_created_by, promotion_schema)
                VALUES (902, 901, 'PROD', 'svc', 3, 1700000001000, 'admin', 3)""");
        // Snapshot of the current version, used to prove that migrations skip rows already in the
        // current format.
        var currentBefore = sql.queryForMap("SELECT bundle_status, bundle_schema FROM release_bundle WHERE bundle_name = 'current'");

        // Clearing the recorded state makes every migration run, including those already completed
        // at startup.
        resetMigrations();
        handler.runMigrations();

        assertEquals(BundleMigrationStatus.COMPLETED, config.getMigrationStatus());
        // Each migration key must be marked done, not only the overall status.
        Arrays.stream(BundleMigrationKey.values()).forEach(key -> assertTrue(config.isMigrated(key), key.name()));
        var bundle = sql.queryForMap("SELECT bundle_status, bundle_schema, bundle_signing_key_name FROM release_bundle WHERE bundle_id = 901");
        assertEquals(2, bundle.get("bundle_status")); // EventStatus.COMPLETED
        assertEquals(4, bundle.get("bundle_schema")); // BundleSchema.V5
        assertEquals("default-signing-key", bundle.get("bundle_signing_key_name"));
        // The manifest's single artifact becomes one item row, and creation and promotion each get
        // one audit.
        assertEquals(1, intOf("SELECT count(*) FROM release_bundle_item WHERE bundle_id = 901"));
        assertEquals(1, intOf("SELECT count(*) FROM release_bundle_audit WHERE release_bundle_id = 901 AND subject_reference = '901'"));
        assertEquals(2, intOf("SELECT promotion_status FROM release_bundle_promotion WHERE promotion_id = 902"));
        assertEquals(1, intOf("SELECT count(*) FROM release_bundle_audit WHERE subject_reference = '902'"));
        // The V1 manifest is gone from its old path and can be read at the current one.
        service.admin("GET", "host/files/release-bundles-v2/old/1.0/release-bundle.evd", null).expect(404);
        service.admin("GET", "host/files/release-bundles-v2/old/1.0/release-bundle.json.evd", null).expect(200);
        assertEquals(currentBefore, sql.queryForMap("SELECT bundle_status, bundle_schema FROM release_bundle WHERE bundle_name = 'current'"));
        // The API reads the migrated record and counts its one artifact.
        assertEquals(1, service.admin("GET", "v2/release_bundle/records/old/1.0", null).expect(200).json().get("total_artifacts_count").asInt());
    }

    @Test
    @Order(2)
    void secondRunDoesNothing() {
        sql.update(BUNDLE, 903L, "later", 3, 2); // V3 record, status V1 COMPLETED: m03 and m09 would change it
        // The state was not reset, so the completed handler runs nothing, and row 903 keeps status
        // 3 with no audits.
        handler.runMigrations();

        assertEquals(BundleMigrationStatus.COMPLETED, config.getMigrationStatus());
        assertEquals(3, intOf("SELECT bundle_status FROM release_bundle WHERE bundle_id = 903"));
        assertEquals(0, intOf("SELECT count(*) FROM release_bundle_audit WHERE release_bundle_id = 903"));
    }

    @Test
    @Order(3)
    void failedMigrationIsMarkedAndStopsTheOnesAfterIt() {
        sql.update(BUNDLE, 904L, "pending", 2, 2); // status V1 PENDING has no current status: m03 fails
        resetMigrations();
        // Migrations run in BundleMigrationVersion order, and a failure marks the overall status
        // FAILED.
        handler.runMigrations();

        assertEquals(BundleMigrationStatus.FAILED, config.getMigrationStatus());
        // The first two migrations still complete. skip(2) checks that each later version stays
        // unmarked: the third because it failed, and the rest because they never ran.
        assertTrue(config.isMigrated(BundleMigrationVersion.BMV002.getMigrationKey()));
        Arrays.stream(BundleMigrationVersion.values()).skip(2)
                .forEach(version -> assertFalse(config.isMigrated(version.getMigrationKey()), version.name()));
        assertEquals(3, intOf("SELECT bundle_status FROM release_bundle WHERE bundle_id = 903")); // m09 never ran
        // blocking migrations left: the API refuses work until they are done
        service.createVersion("refused", "1.0", "generic-local/app/one.txt").expect(409);
    }

    /**
     * Replaces the stored migration config with an empty model, so every migration counts as not
     * yet run.
     */
    private static void resetMigrations() {
        service.server().context().getBean(BundleAccessService.class).getPlatformConfigClient().updateConfig(
                BundleMigrationConfig.BUNDLE_HANDLER_MIGRATION_KEY, old -> new BundleMigrationConfigModel(),
                BundleMigrationConfigModel.class, false);
    }

    private static int intOf(String query) {
        // Each query here yields exactly one row: a count or the status of one known id.
        return sql.queryForObject(query, Integer.class);
    }
}
