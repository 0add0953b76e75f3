/*
 * Triggers the migration endpoint as admin three times: with a null key, with a named key and with
 * an unknown key, each answered with 200. It then checks that version rb/1, created in start(),
 * can still be read. The same endpoint refuses a READER call with 403.
 */
package com.jalrenor.bh.resource.internal;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Running the migrations on demand. */
class BundleRunMigrationsTest {
    private static final String MIGRATIONS = "v2/release_bundle/internal/migrations";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("run_migrations");
        service.deploy("generic-local", "generic", "app/one.txt", "one");
        service.createVersion("rb", "1", "generic-local/app/one.txt").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void adminRunsPendingOneForcedOrAnUnknownMigration() {
        service.admin("PUT", MIGRATIONS, "{\"migration_key\": null}").expect(200);
        // A named migration is run on demand, even though the null-key call before it already ran
        // whatever was pending.
        service.admin("PUT", MIGRATIONS, "{\"migration_key\": \"BUNDLE_HANDLER_ARTIFACTS_MIGRATION\"}").expect(200);
        service.admin("PUT", MIGRATIONS, "{\"migration_key\": \"NO_SUCH_MIGRATION\"}").expect(200);
        // rb/1 existed before all three runs and must still be found after them.
        service.admin("GET", "v2/release_bundle/records/rb/1", null).expect(200);
    }

    @Test
    void plainUserIsRefused() {
        service.call(TestService.READER, "PUT", MIGRATIONS, "{}").expect(403);
    }
}
