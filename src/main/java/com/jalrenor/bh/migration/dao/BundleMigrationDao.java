/*
 * Reads and updates release bundle, promotion, action message and item rows for the schema
 * migrations. Every statement goes through the JDBC helper, fetched from the Artifactory bridge on
 * each call. Select methods turn rows into objects with the static mappers here, the record DAOs'
 * mappers or a caller-supplied BundleResultSetMapper, and close each ResultSet with
 * try-with-resources. Schema and status enums are written and read as ordinals, so the constant
 * order of those enums is part of the stored format. Each update method takes an id plus a new
 * value and sets one column, or two for item path and name.
 */
package com.jalrenor.bh.migration.dao;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.BundleArtifactRecordDao;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.migration.model.record.BundleActionMessage;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.BundleStatusV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionStatusV1;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

/**
 * Lombok generates a constructor taking the one final field, the Artifactory bridge.
 */
@RequiredArgsConstructor
public class BundleMigrationDao {

    //language=sql
    private final static String SELECT_BUNDLE_RECORD_BY_ID = """
            SELECT * FROM release_bundle
            WHERE bundle_id = ?
            """;

    //language=sql
    private final static String SELECT_BUNDLE_RECORDS_BY_SCHEMA = """
            SELECT *
            FROM release_bundle
            WHERE bundle_schema = ?
            """;

    //language=sql
    private final static String SELECT_BUNDLE_PROMOTION_RECORD_BY_ID = """
            SELECT * FROM release_bundle_promotion
            WHERE promotion_id = ?
            """;

    //language=sql
    private final static String SELECT_BUNDLE_PROMOTION_RECORDS_BY_SCHEMA = """
            SELECT * FROM release_bundle_promotion
            WHERE promotion_schema IN (#)
            """;

    //language=sql
    private final static String SELECT_LATEST_ACTION_MESSAGES = """
            SELECT * FROM release_bundle_action_message
            ORDER BY message_created DESC
            """;

    //language=sql
    private final static String SELECT_PROMOTION_ARTIFACTS_WITHOUT_PACKAGE_TYPE = """
            SELECT * FROM release_bundle_promotion_item
            WHERE package_type IS NULL
            """;

    //language=sql
    private final static String SELECT_BUNDLE_ARTIFACTS_BY_BUNDLE_ID = """
            SELECT * FROM release_bundle_item
            WHERE bundle_id = ?
            """;

    //language=sql
    private final static String UPDATE_BUNDLE_SCHEMA_BY_ID = """
            UPDATE release_bundle
            SET bundle_schema = ?
            WHERE bundle_id = ?
            """;

    //language=sql
    private final static String UPDATE_PROMOTION_SCHEMA_BY_ID = """
            UPDATE release_bundle_promotion
            SET promotion_schema = ?
            WHERE promotion_id = ?
            """;

    //language=sql
    private final static String UPDATE_BUNDLE_SIGNING_KEY_BY_ID = """
            UPDATE release_bundle
            SET bundle_signing_key_name = ?
            WHERE bundle_id = ?
            """;

    //language=sql
    private final static String UPDATE_BUNDLE_STATUS_BY_ID = """
            UPDATE release_bundle
            SET bundle_status = ?
            WHERE bundle_id = ?
            """;

    //language=sql
    private final static String UPDATE_PROMOTION_STATUS_BY_ID = """
            UPDATE release_bundle_promotion
            SET promotion_status = ?
            WHERE promotion_id = ?
            """;

    //language=sql
    private final static String UPDATE_PROMOTION_ARTIFACT_PACKAGE_TYPE_BY_ID = """
            UPDATE release_bundle_promotion_item
            SET package_type = ?
            WHERE promotion_artifact_id = ?
            """;

    //language=sql
    private final static String UPDATE_BUNDLE_ARTIFACT_PATH_AND_NAME_BY_ID = """
            UPDATE release_bundle_item
            SET artifact_path = ?, artifact_name = ?
            WHERE bundle_artifact_id = ?
            """;

    /**
     * This is the only route to the database; getJdbcHelper() is called anew for every statement
     * rather than kept in a field.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * If the query yields no row the result is empty; otherwise only the first row is mapped, with
     * mapBundleRecordV1.
     */
    @NonNull
    public Optional<BundleRecordV1> selectBundleRecordV1(long bundleId) throws SQLException {
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_BUNDLE_RECORD_BY_ID, bundleId)) {
            return rs.next() ? Optional.of(mapBundleRecordV1(rs)) : Optional.empty();
        }
    }

    /**
     * Returns every bundle row whose stored schema ordinal equals schema.ordinal(), each converted
     * by the caller's mapper, so one query can yield different shapes; for example, passing
     * BundleMigrationDao::mapBundleRecordV1 yields BundleRecordV1 objects. The list is empty when
     * nothing matches.
     */
    @NonNull
    public <T> List<T> selectBundleRecordsBySchema(@NonNull BundleSchema schema, @NonNull BundleResultSetMapper<T> mapper) throws SQLException {
        List<T> records = new LinkedList<>();

        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_BUNDLE_RECORDS_BY_SCHEMA, schema.ordinal())) {
            while (rs.next()) {
                records.add(mapper.map(rs));
            }
            return records;
        }
    }

    /**
     * Promotion counterpart of selectBundleRecordV1, mapped with mapPromotionRecordV1.
     */
    @NonNull
    public Optional<PromotionRecordV1> selectPromotionRecordV1(long promotionId) throws SQLException {
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_BUNDLE_PROMOTION_RECORD_BY_ID, promotionId)) {
            return rs.next() ? Optional.of(mapPromotionRecordV1(rs)) : Optional.empty();
        }
    }

    /**
     * Takes several promotion schemas at once, and a row matches if its schema is any of them; two
     * schemas become a list of their two ordinals.
     */
    @NonNull
    public <T> List<T> selectBundlePromotionRecordsBySchema(@NonNull List<PromotionSchema> schema, @NonNull BundleResultSetMapper<T> mapper) throws SQLException {
        List<T> records = new LinkedList<>();

        // The ordinal list is passed as a single argument for the # placeholder of the IN clause,
        // not as separate ? parameters.
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_BUNDLE_PROMOTION_RECORDS_BY_SCHEMA, schema.stream().map(PromotionSchema::ordinal).toList())) {
            while (rs.next()) {
                records.add(mapper.map(rs));
            }
            return records;
        }
    }

    /**
     * Reads the whole action message table in one query; the result keeps the order in which each
     * subject first appears.
     */
    @NonNull
    public List<BundleActionMessage> selectLatestActionMessages() throws SQLException {
        List<BundleActionMessage> actionMessages = new ArrayList<>();
        // Subject ids already emitted. Example: rows for subject 5 (newest), then 7, then 5
        // (older) yield messages for 5 and 7 only, and the older 5 row is dropped.
        Set<Long> subjectIds = new HashSet<>();

        // Rows come newest first, so only the first message per subject is kept
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_LATEST_ACTION_MESSAGES)) {
            while (rs.next()) {
                val subjectId = rs.getLong("message_subject_id");
                if (!subjectIds.contains(subjectId)) {
                    actionMessages.add(mapActionMessage(rs));
                    subjectIds.add(subjectId);
                }
            }
        }
        return actionMessages;
    }

    /**
     * Reuses BundlePromotionArtifactRecordDao's row mapper, so results have the same shape as
     * regular promotion item reads; updatePromotionArtifactPackageType is the matching write.
     */
    @NonNull
    public List<PromotionArtifactRecord> selectPromotionArtifactsWithoutPackageType() throws SQLException {
        List<PromotionArtifactRecord> records = new ArrayList<>();
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_PROMOTION_ARTIFACTS_WITHOUT_PACKAGE_TYPE)) {
            while (rs.next()) {
                records.add(BundlePromotionArtifactRecordDao.mapPromotionArtifactRecord(rs));
            }
            return records;
        }
    }

    /**
     * Keys each item by its bundle_artifact_id, the id updateBundleArtifactPathAndName expects,
     * and LinkedHashMap keeps row order. A repeated id would keep the last row. A bundle with no
     * items gives an empty map.
     */
    @NonNull
    public Map<Long, BundleArtifact> selectBundleArtifactsWithRepoPath(long bundleId) throws SQLException {
        Map<Long, BundleArtifact> recordsToIds = new LinkedHashMap<>();
        try (val rs = bridgeToArtifactory.getJdbcHelper().executeSelect(SELECT_BUNDLE_ARTIFACTS_BY_BUNDLE_ID, bundleId)) {
            while (rs.next()) {
                val artifactId = rs.getLong("bundle_artifact_id");
                recordsToIds.put(artifactId, BundleArtifactRecordDao.mapBundleArtifactRecordWithRepoPath(rs));
            }
            return recordsToIds;
        }
    }

    /**
     * Writes the ordinal to bundle_schema, the column selectBundleRecordsBySchema filters on, so a
     * bundle updated to V2 drops out of later V1 selections.
     */
    public void updateBundleSchema(long bundleId, @NonNull BundleSchema schema) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_BUNDLE_SCHEMA_BY_ID, schema.ordinal(), bundleId);
    }

    public void updatePromotionSchema(long promotionId, @NonNull PromotionSchema schema) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_PROMOTION_SCHEMA_BY_ID, schema.ordinal(), promotionId);
    }

    public void updateBundleSigningKey(long bundleId, @NonNull String signingKeyName) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_BUNDLE_SIGNING_KEY_BY_ID, signingKeyName, bundleId);
    }

    /**
     * EventStatus.ordinal() goes into bundle_status, which mapBundleRecordV1 reads through
     * BundleStatusV1.byOrdinal. A value written here is therefore read back as the BundleStatusV1
     * constant at the same position.
     */
    public void updateBundleStatus(long bundleId, @NonNull EventStatus status) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_BUNDLE_STATUS_BY_ID, status.ordinal(), bundleId);
    }

    /**
     * As with bundles, the EventStatus ordinal is read back by mapPromotionRecordV1 through
     * PromotionStatusV1.byOrdinal.
     */
    public void updatePromotionStatus(long promotionId, @NonNull EventStatus status) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_PROMOTION_STATUS_BY_ID, status.ordinal(), promotionId);
    }

    /**
     * Fills the column that selectPromotionArtifactsWithoutPackageType tests for NULL, so an
     * updated row leaves that selection.
     */
    public void updatePromotionArtifactPackageType(long promotionArtifactId, @NonNull String packageType) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_PROMOTION_ARTIFACT_PACKAGE_TYPE_BY_ID, packageType, promotionArtifactId);
    }

    /**
     * Only path and name are taken from artifact; the bind order path, name, id matches the SET
     * and WHERE placeholders.
     */
    public void updateBundleArtifactPathAndName(long bundleArtifactId, @NonNull BundleArtifact artifact) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(UPDATE_BUNDLE_ARTIFACT_PATH_AND_NAME_BY_ID,
                artifact.getPath(), artifact.getName(), bundleArtifactId);
    }

    /**
     * Public and static with a ResultSet-only signature, so it fits BundleResultSetMapper as a
     * method reference. It reads the current row without moving the cursor, so callers must
     * already have called next(). Schema and status columns are turned back from ordinals through
     * byOrdinal.
     */
    @NonNull
    public static BundleRecordV1 mapBundleRecordV1(@NonNull ResultSet rs) throws SQLException {
        return BundleRecordV1.builder()
                .bundleId(rs.getLong("bundle_id"))
                .bundleRepo(rs.getString("bundle_repository"))
                .bundleName(rs.getString("bundle_name"))
                .bundleVersion(rs.getString("bundle_version"))
                .serviceId(rs.getString("bundle_service_id"))
                .createdBy(rs.getString("bundle_created_by"))
                .createdAt(rs.getLong("bundle_created"))
                .schema(BundleSchema.byOrdinal(rs.getInt("bundle_schema")))
                .status(BundleStatusV1.byOrdinal(rs.getInt("bundle_status")))
                .xrayTriggeringStatus(BundleXrayTriggeringStatus.byOrdinal(rs.getInt("xray_triggering_status")))
                .build();
    }

    /**
     * The owning bundle id comes from the promotion_bundle_id column.
     */
    @NonNull
    public static PromotionRecordV1 mapPromotionRecordV1(@NonNull ResultSet rs) throws SQLException {
        return PromotionRecordV1.builder()
                .promotionId(rs.getLong("promotion_id"))
                .bundleId(rs.getLong("promotion_bundle_id"))
                .environment(rs.getString("promotion_environment"))
                .createdBy(rs.getString("promotion_created_by"))
                .createdAt(rs.getLong("promotion_created"))
                .schema(PromotionSchema.byOrdinal(rs.getInt("promotion_schema")))
                .status(PromotionStatusV1.byOrdinal(rs.getInt("promotion_status")))
                .build();
    }

    /**
     * Used only by selectLatestActionMessages; it reads the subject id, text and link of the
     * current row.
     */
    @NonNull
    private static BundleActionMessage mapActionMessage(@NonNull ResultSet rs) throws SQLException {
        return new BundleActionMessage(
                rs.getLong("message_subject_id"),
                rs.getString("message_text"),
                rs.getString("message_link")
        );
    }

    /**
     * A row converter that may throw SQLException, which java.util.function.Function cannot. It is
     * called once per row, with the cursor already positioned.
     */
    @FunctionalInterface
    public interface BundleResultSetMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
