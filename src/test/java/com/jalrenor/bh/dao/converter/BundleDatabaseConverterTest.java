/*
 * Builds the converter by hand on a PostgreSQL test database and a temporary data folder, then
 * checks the schema it leaves behind. After one run the full set of public tables must exist, and
 * a second run must leave columns and indexes unchanged. The checks read the information_schema
 * and pg_indexes catalogs through JdbcTemplate.
 */
package com.jalrenor.bh.dao.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.support.TestDatabase;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.artifactory.standin.StandinConsumerBridge;
import org.artifactory.standin.StandinCrypto;
import org.artifactory.standin.StandinSettings;
import org.artifactory.standin.StandinUsers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/** The schema scripts, run by the converter on a fresh database. */
class BundleDatabaseConverterTest {
    /**
     * One line per column with table, name, type, length (0 when there is none), nullability and
     * position, so a changed type, size or column order yields a different string.
     */
    private static final String COLUMNS = """
            SELECT table_name || '.' || column_name || ' ' || data_type || ' ' || COALESCE(character_maximum_length, 0)
                   || ' ' || is_nullable || ' #' || ordinal_position
            FROM information_schema.columns WHERE table_schema = 'public' ORDER BY 1""";
    /**
     * Index definitions as text, so a recreated index with other columns or other uniqueness
     * compares as different.
     */
    private static final String INDEXES = "SELECT indexdef FROM pg_indexes WHERE schemaname = 'public' ORDER BY 1";

    private JdbcTemplate db;
    private StandinConsumerBridge bridge;
    private BundleDatabaseConverter converter;

    @BeforeEach
    void setUp(@TempDir Path dataDir) throws IOException {
        DataSource dataSource = TestDatabase.create("bh_test_converter");
        Properties properties = new Properties();
        properties.setProperty(StandinSettings.DATA_DIR, dataDir.toString());
        StandinSettings settings = new StandinSettings(properties);
        // The converter needs a consumer bridge over the data source, plus a system-config service
        // built on that same bridge.
        bridge = new StandinConsumerBridge(settings, dataSource, StandinUsers.load(null), new StandinCrypto(settings));
        converter = new BundleDatabaseConverter(bridge, new BundleSysConfigService(bridge));
        db = new JdbcTemplate(dataSource);
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        // Closes the bridge after each test so that the next setUp opens its own.
        bridge.close();
    }

    @Test
    void freshDatabaseGetsEveryTable() {
        converter.convert();
        Set<String> tables = new TreeSet<>(db.queryForList(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'", String.class));
        // TreeSet on both sides compares contents regardless of order, so an extra or a missing
        // table fails the test.
        assertEquals(new TreeSet<>(Set.of("release_bundle", "release_bundle_item", "release_bundle_item_source",
                "release_bundle_promotion", "release_bundle_promotion_item", "release_bundle_action_message",
                "release_bundle_audit", "release_bundle_received")), tables);
    }

    @Test
    void secondRunChangesNothing() {
        converter.convert();
        List<String> columns = db.queryForList(COLUMNS, String.class);
        List<String> indexes = db.queryForList(INDEXES, String.class);

        // A second run on an already converted schema must not change anything, so every script
        // has to accept existing tables and indexes.
        converter.convert();

        assertEquals(columns, db.queryForList(COLUMNS, String.class));
        assertEquals(indexes, db.queryForList(INDEXES, String.class));
    }
}
