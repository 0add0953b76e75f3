package com.jalrenor.bh.dao;

import com.google.common.collect.Lists;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.JdbcHelper;

/**
 * Reads and writes release_bundle_promotion_item rows, using the JdbcHelper obtained from the
 * bridge.
 */
@RequiredArgsConstructor
public class BundlePromotionArtifactRecordDao {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private volatile JdbcHelper jdbcHelper;


    public long insertPromotionArtifactRecord(@NonNull Long promotionId, @NonNull String repositoryPath,
                                              @NonNull String binarySha256, @NonNull String packageType,
                                              @Nullable String packageName, @Nullable String packageVersion,
                                              @Nullable PackageArtifactRole artifactRole,
                                              @Nullable String originalRelPath,
                                              boolean keepOnDelete, boolean mutable) throws SQLException {
        // The id comes from the bridge rather than the database and is returned so callers can
        // reference the new row.
        long newId = bridgeToArtifactory.getNextDatabaseId();
        // Flags are stored as 0 or 1; mapping treats any value other than 1 as false.
        int keepOnDeleteNum = keepOnDelete ? 1 : 0;
        int mutableNum = mutable ? 1 : 0;
        Integer packageArtifactRole = PackageArtifactRole.toInteger(artifactRole);

        // The INSERT has no column list, so the arguments must follow the table's column order
        // exactly: id, promotion_id, repository_path, binary_sha256, keep_on_delete, package_type,
        // package_name, package_version, mutable, package_artifact_role, original_relative_path.
        // Adding or reordering columns breaks this.
        getJdbcHelper().executeUpdate(
                """
                        INSERT INTO release_bundle_promotion_item
                        VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                newId, promotionId, repositoryPath, binarySha256, keepOnDeleteNum, packageType, packageName, packageVersion, mutableNum, packageArtifactRole, originalRelPath);
        return newId;
    }

    @NonNull
    public List<PromotionArtifactRecord> selectPromotionArtifactRecords(@NonNull String repositoryPath) throws SQLException {
        // A null hash means rows are filtered by repository path only.
        return selectPromotionArtifactRecords(repositoryPath, null);
    }

    @NonNull
    public List<PromotionArtifactRecord> selectPromotionArtifactRecords(@NonNull String repositoryPath, @Nullable String binarySha256) throws SQLException {
        // The result is never null and is empty when no rows match.
        List<PromotionArtifactRecord> promotionArtifactRecords = Lists.newLinkedList();
        String sqlQuery =
                """
                        SELECT * FROM release_bundle_promotion_item
                        WHERE repository_path = ?
                        """;
        if (binarySha256 != null) {
            sqlQuery += " AND binary_sha256 = ?";
        }

        // The argument list must match the placeholder count, which depends on whether the hash
        // filter was appended.
        try (ResultSet rs = binarySha256 != null
                ? getJdbcHelper().executeSelect(sqlQuery, repositoryPath, binarySha256)
                : getJdbcHelper().executeSelect(sqlQuery, repositoryPath)) {
            while (rs.next()) {
                promotionArtifactRecords.add(mapPromotionArtifactRecord(rs));
            }
            return promotionArtifactRecords;
        }
    }

    @NonNull
    public List<PromotionArtifactRecord> selectPromotionArtifactRecords(long promotionId) throws SQLException {
        List<PromotionArtifactRecord> promotionArtifactRecords = Lists.newLinkedList();
        try (ResultSet rs = getJdbcHelper().executeSelect(
                """
                        SELECT * FROM release_bundle_promotion_item
                        WHERE promotion_id = ?
                        """, promotionId)) {
            while (rs.next()) {
                promotionArtifactRecords.add(mapPromotionArtifactRecord(rs));
            }
            return promotionArtifactRecords;
        }
    }

    /**
     * Removes every item of the promotion; nothing happens when it has none.
     */
    public void deletePromotionArtifactRecords(@NonNull Long promotionId) throws SQLException {
        getJdbcHelper().executeUpdate(
                """
                        DELETE FROM release_bundle_promotion_item
                        WHERE promotion_id = ?
                        """, promotionId);
    }

    /**
     * Select all lead and standalone artifacts of a promotion.
     *
     * @param promotionId The ID of the release bundle version promotion to which the artifacts belong.
     * @return A {@link List} containing records of all promotion lead and standalone artifacts
     * @throws SQLException Upon any error talking to the DB
     */
    @NonNull
    public List<PromotionArtifactRecord> selectLeadArtifactsByPromotionId(long promotionId) throws SQLException {
        List<PromotionArtifactRecord> promotionArtifactRecords = Lists.newLinkedList();
        try (ResultSet rs = getJdbcHelper().executeSelect(
                """
                        SELECT * FROM release_bundle_promotion_item
                        WHERE promotion_id = ?
                          AND package_artifact_role IN (?, ?)
                        """, promotionId, PackageArtifactRole.LEAD.ordinal(), PackageArtifactRole.STANDALONE.ordinal())) {
            while (rs.next()) {
                promotionArtifactRecords.add(mapPromotionArtifactRecord(rs));
            }
            return promotionArtifactRecords;
        }
    }

    /**
     * Selects promoted artifacts based on the promotion ID, the package type and the end of the
     * repository path.
     *
     * @param promotionId   The ID of the promotion in which the artifact was promoted
     * @param packageType   The type of the package in which the artifact belongs to
     * @param relativePath  The relative path the repository path of the artifact must end with
     * @return List of artifacts in that promotion with the given path AND package type
     * @throws SQLException Upon any error talking to the DB
     */
    @NonNull
    public List<PromotionArtifactRecord> selectArtifactByPromotion(long promotionId, @NonNull String packageType,
                                                                   @NonNull String relativePath) throws SQLException {
        List<PromotionArtifactRecord> promotionArtifactRecords = Lists.newLinkedList();
        String escapedPath = escapeSqlLikePattern(relativePath);
        try (ResultSet rs = getJdbcHelper().executeSelect(
                """
                        SELECT * FROM release_bundle_promotion_item
                        WHERE promotion_id = ?
                          AND package_type = ?
                          AND repository_path LIKE ? ESCAPE '\\'
                        """, promotionId, packageType, ("%/" + escapedPath))) {
            while (rs.next()) {
                promotionArtifactRecords.add(mapPromotionArtifactRecord(rs));
            }
            return promotionArtifactRecords;
        }
    }

    /**
     * Escapes LIKE pattern special characters (%, _) and the escape character itself (\).
     */
    @NonNull
    private static String escapeSqlLikePattern(@NonNull String input) {
        return input
                .replace("\\", "\\\\")  // Escape the escape character first
                .replace("%", "\\%")    // Escape % (matches any sequence)
                .replace("_", "\\_");   // Escape _ (matches single character)
    }

    @NonNull
    public static PromotionArtifactRecord mapPromotionArtifactRecord(@NonNull ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so the getObject check below keeps a NULL role from
        // turning into the role with ordinal 0.
        int artifactRoleInt = rs.getInt("package_artifact_role");
        return PromotionArtifactRecord.builder()
                .promotionArtifactId(rs.getLong("promotion_artifact_id"))
                .promotionId(rs.getLong("promotion_id"))
                .repositoryPath(rs.getString("repository_path"))
                .originalRelPath(rs.getString("original_relative_path"))
                .binarySha256(rs.getString("binary_sha256"))
                .keepOnDelete(rs.getInt("keep_on_delete") == 1)
                .mutable(rs.getInt("mutable") == 1)
                .packageType(rs.getString("package_type"))
                .packageName(rs.getString("package_name"))
                .packageVersion(rs.getString("package_version"))
                .packageArtifactRole(rs.getObject("package_artifact_role") == null ? null : PackageArtifactRole.byOrdinal(artifactRoleInt))
                .build();
    }

    @NonNull
    private JdbcHelper getJdbcHelper() {
        // Lazily fetched from the bridge on first use
        if (jdbcHelper == null) {
            jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        }
        return jdbcHelper;
    }
}
