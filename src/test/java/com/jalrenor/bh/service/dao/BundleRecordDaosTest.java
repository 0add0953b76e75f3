/*
 * Tests the record services directly over their DAOs, without HTTP. The setup wires a consumer
 * bridge onto a fresh test database, runs the converter to build the schema, then assembles the
 * audit, bundle record, promotion and promotion item services. The PER_CLASS lifecycle lets a
 * non-static @BeforeAll build them once and share them with the nested classes, so every test
 * writes to the same database. Each test therefore keeps to its own bundle names or bundle ids.
 * createBundle and promote insert records with fixed options, version builds lookup contexts, and
 * status returns the code of an expected BundleException.
 */
package com.jalrenor.bh.service.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.BundleArtifactRecordDao;
import com.jalrenor.bh.dao.BundleAuditRecordDao;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.converter.BundleDatabaseConverter;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.support.TestDatabase;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.artifactory.standin.StandinConsumerBridge;
import org.artifactory.standin.StandinCrypto;
import org.artifactory.standin.StandinSettings;
import org.artifactory.standin.StandinUsers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAOs, through the record services that the jobs call, built as BundleServiceBeansConfig builds them, on a
 * fresh database brought to the schema by the converter. Each test uses its own bundle names.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BundleRecordDaosTest {
    /**
     * Every created record is stored under this repository key, and every lookup context repeats
     * it.
     */
    private static final String REPO = "release-bundles-v2";

    private StandinConsumerBridge bridge;
    private BundleRecordService records;
    private BundlePromotionRecordService promotions;
    private BundlePromotionArtifactRecordService promotionItems;
    private BundleAuditService audits;

    @BeforeAll
    void setUp(@TempDir Path dataDir) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(StandinSettings.DATA_DIR, dataDir.toString());
        StandinSettings settings = new StandinSettings(properties);
        bridge = new StandinConsumerBridge(settings, TestDatabase.create("bh_test_daos"), StandinUsers.load(null),
                new StandinCrypto(settings));
        BundleSysConfigService sysConfig = new BundleSysConfigService(bridge);
        // The converter must run before any DAO call, since it brings the fresh database to the
        // schema.
        new BundleDatabaseConverter(bridge, sysConfig).convert();

        BundleQueryFactory queryFactory = new BundleQueryFactory(bridge);
        BundlePlatformService platform = new BundlePlatformService(bridge);
        audits = new BundleAuditService(new BundleAuditRecordDao(bridge), platform);
        // The bundle record service and the promotion service receive the same audit service
        // instance.
        records = new BundleRecordService(new BundleRecordDao(bridge, queryFactory,
                new BundleArtifactRecordDao(bridge, queryFactory)), new BundlePermissionValidatorFactory(bridge),
                audits, sysConfig, platform);
        promotions = new BundlePromotionRecordService(new BundlePromotionRecordDao(bridge, queryFactory), records,
                audits);
        promotionItems = new BundlePromotionArtifactRecordService(new BundlePromotionArtifactRecordDao(bridge));
    }

    @AfterAll
    void tearDown() throws InterruptedException {
        bridge.close();
    }

    /**
     * Stores a version with tag t1, status STARTED, default-signing-key, service id svc-1, origin
     * RLM and "sha-x", and returns the generated bundle id. createdMillis controls the
     * creation-time ordering that the tests check.
     */
    private long createBundle(String name, String version, long createdMillis) {
        BundleVersionCreateContext ctx = BundleVersionCreateContext.builder().repositoryKey(REPO)
                .releaseBundleName(name).releaseBundleVersion(version).createdMillis(createdMillis).tag("t1").build();
        return records.createBundleRecord(ctx, EventStatus.STARTED, "default-signing-key", "svc-1", "alice",
                BundleOrigin.RLM, List.of(), "sha-x");
    }

    private static BundleVersionBaseContext version(String name, String version) {
        return BundleVersionBaseContext.builder().repositoryKey(REPO).releaseBundleName(name)
                .releaseBundleVersion(version).build();
    }

    /**
     * Records a COMPLETED environment promotion of the named version to the given stage and
     * returns the promotion id. createdMillis is later used to look that promotion up.
     */
    private long promote(String name, String version, String stage, long createdMillis) {
        PromotionCreateContext ctx = PromotionCreateContext.builder().repositoryKey(REPO).releaseBundleName(name)
                .releaseBundleVersion(version).createdMillis(createdMillis).operationType("copy").build();
        return promotions.createPromotionRecordTx(ctx, CreatePromotionRequest.builder().stage(stage).build(), "svc-1",
                EventStatus.COMPLETED, PromotionXrayRetrievalStatus.NOT_APPLICABLE, "bob", PromotionType.ENVIRONMENT,
                null);
    }

    /**
     * assertThrows fails the test unless the call throws a BundleException, and the exception's
     * status code is returned.
     */
    private static int status(Runnable call) {
        return assertThrows(BundleException.class, call::run).getStatusCode();
    }

    @Nested
    class BundleRecords {
        @Test
        void createdRecordIsReadByNameAndVersion() {
            long id = createBundle("created", "1.0", 1_000L);

            BundleRecord record = records.getBundleRecord(version("created", "1.0"));

            assertEquals(id, record.getBundleId());
            // Each value given to createBundle is read back unchanged.
            assertEquals(List.of(REPO, "created", "1.0", "svc-1", "default-signing-key", "alice", "t1", "sha-x"),
                    List.of(record.getBundleRepo(), record.getBundleName(), record.getBundleVersion(),
                            record.getServiceId(), record.getSigningKeyName(), record.getCreatedBy(), record.getTag(),
                            record.getXraySha256()));
            // The record also keeps its status, origin and creation time, and it is not a draft.
            assertEquals(List.of(EventStatus.STARTED, BundleOrigin.RLM, 1_000L, false),
                    List.of(record.getStatus(), record.getOrigin(), record.getCreatedAt(), record.isDraft()));
        }

        @Test
        void versionsArePagedAndOrderedByCreation() {
            // The versions are inserted as b, c, a with creation times 2000, 3000, 1000, so
            // neither insertion order nor name matches time order.
            createBundle("paged", "b", 2_000L);
            createBundle("paged", "c", 3_000L);
            createBundle("paged", "a", 1_000L);
            BundleVersionsGetContext newestFirst = BundleVersionsGetContext.builder().repositoryKey(REPO)
                    .releaseBundleName("paged").orderBy("created").orderAsc(false).offset(1).limit(2).build();

            List<String> page = records.getBundleRecordsExtended(newestFirst, "PROD").stream()
                    .map(BundleRecordExtended::getBundleRecord).map(BundleRecord::getBundleVersion).toList();

            // Newest first the order is c (3000), b (2000), a (1000); offset 1 with limit 2 leaves
            // b, a.
            assertEquals(List.of("b", "a"), page);
            // The count ignores offset and limit and counts all three versions.
            assertEquals(3, records.getBundleVersionsCount(newestFirst, "PROD"));
        }

        @Test
        void statusUpdateIsStoredAndAudited() {
            long id = createBundle("updated", "1.0", 1_000L);

            records.updateBundleRecord(id, EventStatus.COMPLETED, AuditSubjectType.CREATION);

            assertEquals(EventStatus.COMPLETED, records.getBundleRecord(version("updated", "1.0")).getStatus());
            // Audits list newest first: the COMPLETED entry from this update, then the STARTED
            // entry written at creation.
            assertEquals(List.of(EventStatus.COMPLETED, EventStatus.STARTED),
                    audits.getAuditRecords(id).stream().map(AuditRecord::getEventStatus).toList());
        }

        @Test
        void deletedRecordIsGone() {
            createBundle("deleted", "1.0", 1_000L);

            records.deleteBundleRecord(version("deleted", "1.0"));

            // After deletion the optional lookup is empty instead of throwing.
            assertTrue(records.getBundleRecordOptional(version("deleted", "1.0")).isEmpty());
        }

        @Test
        void missingRecordIsNotFound() {
            // An unknown name and version throws with status 404.
            assertEquals(404, status(() -> records.getBundleRecord(version("missing", "1.0"))));
        }
    }

    @Nested
    class Promotions {
        @Test
        void promotionIsStoredWithItsItemsAndAudited() {
            long bundleId = createBundle("promoted", "1.0", 1_000L);
            long promotionId = promote("promoted", "1.0", "DEV", 5_000L);
            promotionItems.createPromotionArtifactRecord(promotionId, "generic-dev/a.txt", "sha-a", "generic", null,
                    null, null, "a.txt", false, true);
            promotionItems.createPromotionArtifactRecord(promotionId, "generic-dev/b.txt", "sha-b", "generic", null,
                    null, null, "b.txt", true, false);

            // The promotion is found by bundle name, version and its creation time of 5000.
            PromotionRecord promotion = promotions.getPromotionRecord(PromotionBaseContext.builder().repositoryKey(REPO)
                    .releaseBundleName("promoted").releaseBundleVersion("1.0").createdMillis(5_000L).build());

            assertEquals(List.of(promotionId, bundleId, "DEV", EventStatus.COMPLETED, "bob"),
                    List.of(promotion.getPromotionId(), promotion.getBundleId(), promotion.getStage(),
                            promotion.getStatus(), promotion.getCreatedBy()));
            // The paths are sorted because the order of the items is not asserted.
            assertEquals(List.of("generic-dev/a.txt", "generic-dev/b.txt"),
                    promotionItems.getPromotionArtifactRecords(promotionId).stream()
                            .map(PromotionArtifactRecord::getRepositoryPath).sorted().toList());
            // The promotion's audit entry uses the promotion id, as text, for its subject
            // reference.
            assertEquals(List.of(Long.toString(promotionId)), promotions.getPromotionAuditRecords(bundleId).stream()
                    .map(AuditRecord::getSubjectReference).toList());
        }

        @Test
        void lastPromotionIsTheLatestCreated() {
            createBundle("stages", "1.0", 1_000L);
            // PROD is created at 7000 but inserted before DEV at 6000, so the last promotion is
            // chosen by creation time, not by insertion order.
            promote("stages", "1.0", "PROD", 7_000L);
            promote("stages", "1.0", "DEV", 6_000L);

            assertEquals("PROD", promotions.getPromotionLastRecord(version("stages", "1.0")).orElseThrow().getStage());
        }

        @Test
        void packageArtifactRoleIsStoredAndReadBack() {
            createBundle("roles", "1.0", 1_000L);
            long promotionId = promote("roles", "1.0", "DEV", 5_000L);
            // One item is stored per role, at path maven-dev/<role name>.
            for (PackageArtifactRole role : PackageArtifactRole.values()) {
                promotionItems.createPromotionArtifactRecord(promotionId, "maven-dev/" + role, "sha", "maven", "pkg",
                        "1", role, role.name(), false, false);
            }

            Map<String, PackageArtifactRole> stored = new HashMap<>();
            promotionItems.getPromotionArtifactRecords(promotionId)
                    .forEach(item -> stored.put(item.getRepositoryPath(), item.getPackageArtifactRole()));

            assertEquals(Map.of("maven-dev/LEAD", PackageArtifactRole.LEAD, "maven-dev/NON_LEAD",
                    PackageArtifactRole.NON_LEAD, "maven-dev/STANDALONE", PackageArtifactRole.STANDALONE), stored);
            // The lead query returns the LEAD and STANDALONE items and leaves out NON_LEAD.
            assertEquals(Set.of("maven-dev/LEAD", "maven-dev/STANDALONE"),
                    Set.copyOf(promotionItems.getLeadArtifactsByPromotionId(promotionId).stream()
                            .map(PromotionArtifactRecord::getRepositoryPath).toList()));
        }

        @Test
        void itemWithoutRoleReadsBackWithoutRole() {
            createBundle("no-role", "1.0", 1_000L);
            long promotionId = promote("no-role", "1.0", "DEV", 5_000L);
            promotionItems.createPromotionArtifactRecord(promotionId, "generic-dev/f.txt", "sha", "generic", null,
                    null, null, "f.txt", false, false);

            // A null role is stored and read back as null.
            assertEquals(null, promotionItems.getPromotionArtifactRecords(promotionId).getFirst()
                    .getPackageArtifactRole());
        }

        @Test
        void missingPromotionIsNotFound() {
            createBundle("unpromoted", "1.0", 1_000L);

            // The bundle exists but has no promotion at 5000, which still answers 404.
            assertEquals(404, status(() -> promotions.getPromotionRecord(PromotionBaseContext.builder()
                    .repositoryKey(REPO).releaseBundleName("unpromoted").releaseBundleVersion("1.0")
                    .createdMillis(5_000L).build())));
        }
    }

    @Nested
    class Audits {
        /**
         * Appends a COMPLETED PROMOTION audit whose context is a JSON text. The tests pass bundle
         * ids that belong to no created bundle, and the append still succeeds.
         */
        private void audit(long bundleId, String reference, long created) {
            audits.appendAuditRecord(bundleId, "svc-1", EventStatus.COMPLETED, AuditSubjectType.PROMOTION, reference,
                    created, "carol", "{\"environment\":\"DEV\"}", null, null);
        }

        @Test
        void auditsOfSeveralBundlesAreListedNewestFirst() {
            // Creation times are 100, 300, 200, 400. The entry for 9_003 is outside the requested
            // set, and newest first the rest read p2 (300), p3 (200), p1 (100).
            audit(9_001L, "p1", 100L);
            audit(9_002L, "p2", 300L);
            audit(9_001L, "p3", 200L);
            audit(9_003L, "p4", 400L);

            List<AuditRecord> listed = audits.getAuditRecords(Set.of(9_001L, 9_002L));

            assertEquals(List.of("p2", "p3", "p1"), listed.stream().map(AuditRecord::getSubjectReference).toList());
            // The context stored as JSON text is returned as a map.
            assertEquals(Map.of("environment", "DEV"), listed.getFirst().getContext());
        }

        @Test
        void duplicateAuditIsRefusedAsKeyDuplication() {
            audit(9_010L, "p1", 100L);

            // The second call repeats the bundle id, reference and creation time of the first.
            BundleException e = assertThrows(BundleException.class, () -> audit(9_010L, "p1", 100L));

            // BundleRetryStoreRecordUtils retries with another creation time on exactly this kind of error
            assertEquals(500, e.getStatusCode());
            assertTrue(BundleDaoUtils.isUniqueConstraintException(e));
            // The refused insert leaves only the first record.
            assertEquals(1, audits.getAuditRecords(9_010L).size());
        }

        @Test
        void bundleWithoutAuditsIsNotFound() {
            // A bundle id with no audits throws 404 instead of returning an empty list.
            assertEquals(404, status(() -> audits.getAuditRecords(9_020L)));
        }
    }
}
