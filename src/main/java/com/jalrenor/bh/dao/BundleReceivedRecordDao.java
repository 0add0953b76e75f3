package com.jalrenor.bh.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedReleaseBundle;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedVersion;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleVersionArtifact;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.yevdo.jwildcard.JWildcard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.querybuilder.BaseQueryBuilder;

/**
 * DAO for received release bundles and their artifacts. Every method takes a fresh JdbcHelper from
 * the Artifactory bridge, and every search pattern goes through JWildcard before it is bound to a
 * LIKE placeholder.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleReceivedRecordDao {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleQueryFactory queryFactory;

    /**
     * Retrieves the ID of a received bundle by its ID.
     *
     * @param bundleId the ID of the received bundle
     * @return an Optional containing the Long ID if found, otherwise an empty Optional
     * @throws SQLException if an error occurs during the database operation
     */
    @NonNull
    public Optional<Long> getReceivedBundleById(long bundleId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // Selecting the key itself makes this an existence check. An empty Optional means no
        // received bundle has this id.
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT bundle_id FROM release_bundle_received WHERE bundle_id = ?", bundleId)) {
            if (rs.next()) {
                return Optional.of(rs.getLong("bundle_id"));
            }
        }
        return Optional.empty();
    }

    /**
     * Updates the promotion ID of a received bundle.
     *
     * @param bundleId the ID of the received bundle
     * @param promotionId the new promotion ID
     * @throws SQLException if an error occurs during the database operation
     */
    public void updateReceivedBundlePromotionId(long bundleId, long promotionId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // If no row has this bundle_id, nothing is updated and no error is raised here.
        jdbcHelper.executeUpdate("UPDATE release_bundle_received SET promotion_id = ? WHERE bundle_id = ?", promotionId, bundleId);
    }

    /**
     * Inserts a new received bundle into the database.
     *
     * @param bundleId the ID of the received bundle
     * @param sourceProjectKey the source project key
     * @param bundleName the name of the bundle
     * @param bundleVersion the version of the bundle
     * @param numberOfArtifacts the number of artifacts in the bundle
     * @param totalSize the total size of the bundle
     * @param created the creation timestamp of the bundle
     * @param promotionId the promotion ID of the bundle
     * @throws SQLException if an error occurs during the database operation
     */
    public void insertReceivedBundle(long bundleId, @NonNull String sourceProjectKey, @NonNull String bundleName,
                                     @NonNull String bundleVersion, int numberOfArtifacts, long totalSize,
                                     long created, long promotionId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The VALUES order differs from the parameter order of this method: bundle_name and
        // bundle_version come before source_project_key. The arguments below follow the column
        // list, not the signature.
        jdbcHelper.executeUpdate("""
                INSERT INTO release_bundle_received (
                  bundle_id,
                  bundle_name,
                  bundle_version,
                  source_project_key,
                  number_of_artifacts,
                  total_size,
                  bundle_created,
                  promotion_id
                ) VALUES (?,?,?,?,?,?,?,?)
                """,
            bundleId, bundleName,bundleVersion, sourceProjectKey, numberOfArtifacts, totalSize, created, promotionId);
    }

    /**
     * Retrieves a list of received bundles based on the specified criteria.
     *
     * @param pattern  the search pattern
     * @param limit    the maximum number of results to return
     * @param offset   the offset for pagination
     * @param orderBy  the field to order by
     * @param orderAsc true to order ascending, false to order descending
     * @return a list of BundleReceivedReleaseBundle objects
     * @throws SQLException if an error occurs during the database operation
     */
    @NonNull
    public List<BundleReceivedReleaseBundle> getReceivedBundles(@NonNull String pattern, int limit, int offset, @NonNull String orderBy, boolean orderAsc) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // Both LIKE placeholders receive this same converted pattern, one for the name and one for
        // the version.
        pattern = JWildcard.wildcardToSqlPattern(pattern);
        orderBy = applyOrderBy(orderBy, orderAsc);
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();

        // Table t2 keeps, for each (source_project_key, bundle_name), only the row with the latest
        // bundle_created, so one row per bundle comes back. If two versions share that timestamp,
        // both rows are returned. The LIKE filter tests that latest row only. A bundle whose older
        // version matches but whose latest does not is left out, yet version_count (t3) still
        // counts every stored version.
        String query = queryBuilder.build(
            """
                    SELECT t1.source_project_key, t1.bundle_name, t1.bundle_version, t1.bundle_created,
                     t3.version_count
                    FROM release_bundle_received t1
                             JOIN (SELECT source_project_key, bundle_name, MAX(bundle_created) as max_date
                                   FROM release_bundle_received
                                   GROUP BY source_project_key, bundle_name) t2
                                  ON t1.bundle_name = t2.bundle_name AND t1.bundle_created = t2.max_date
                                  AND t1.source_project_key = t2.source_project_key
                             JOIN (SELECT source_project_key, bundle_name, COUNT(bundle_version) as version_count
                                   FROM release_bundle_received
                                   GROUP BY source_project_key, bundle_name) t3
                                  ON t1.bundle_name = t3.bundle_name
                                  AND t1.source_project_key = t3.source_project_key
                    WHERE (t1.bundle_name LIKE ? or t1.bundle_version LIKE ?)
                    """, orderBy.toLowerCase(), offset, limit);

        try (ResultSet rs = jdbcHelper.executeSelect(query, pattern, pattern)) {
            return mapBundleReceivedReleaseBundles(rs);
        }
    }

    /**
     * Keeps anything other than a single word of letters, digits or underscores out of the ORDER
     * BY text handed to the builder.
     */
    @NonNull
    private String applyOrderBy(@NonNull String orderBy, boolean orderAsc) {
        // Maps API sort names to columns, then appends the direction. For example, "name" with
        // orderAsc true gives "bundle_name ASC", and "a;b" with orderAsc false gives
        // "bundle_created DESC".
        orderBy = switch (orderBy) {
            case "name" -> "bundle_name";
            case "date_received" -> "bundle_created";
            // Only plain column names may reach the ORDER BY clause
            default -> orderBy.matches("\\w+") ? orderBy : "bundle_created";
        };
        orderBy += getOrderDir(orderAsc);
        return orderBy;
    }

    /**
     * Counts the number of received bundles based on the specified pattern.
     *
     * @param pattern the search pattern
     * @return the count of received bundles
     * @throws SQLException if an error occurs during the database operation
     */
    public int countReceivedBundles(@NonNull String pattern) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        pattern = JWildcard.wildcardToSqlPattern(pattern);
        // This must stay the same as the query in getReceivedBundles, minus paging, so that the
        // total matches the pages. A change to the joins or the WHERE clause has to be made in
        // both places.
        try (ResultSet rs = jdbcHelper.executeSelect(
            """
                    SELECT COUNT(*) AS total_count
                    FROM (
                        SELECT t1.source_project_key, t1.bundle_name, t1.bundle_version, t1.bundle_created,
                               t3.version_count
                        FROM release_bundle_received t1
                        JOIN (
                            SELECT source_project_key, bundle_name, MAX(bundle_created) AS max_date
                            FROM release_bundle_received
                            GROUP BY source_project_key, bundle_name
                        ) t2 ON t1.bundle_name = t2.bundle_name AND t1.bundle_created = t2.max_date
                                AND t1.source_project_key = t2.source_project_key
                        JOIN (
                            SELECT source_project_key, bundle_name, COUNT(bundle_version) AS version_count
                            FROM release_bundle_received
                            GROUP BY source_project_key, bundle_name
                        ) t3 ON t1.bundle_name = t3.bundle_name AND t1.source_project_key = t3.source_project_key
                        WHERE t1.bundle_name LIKE ? OR t1.bundle_version LIKE ?
                    ) subquery
                    """, pattern, pattern)) {
            if (rs.next()) {
                return rs.getInt("total_count");
            }
        }
        return 0;
    }

    /**
     * Retrieves a list of received bundle versions based on the specified criteria.
     *
     * @param sourceProjectKey the source project key
     * @param bundleName the name of the bundle
     * @param pattern the search pattern
     * @param limit the maximum number of results to return
     * @param offset the offset for pagination
     * @param orderAsc true to order ascending, false to order descending
     * @return a list of BundleReceivedVersion objects
     * @throws SQLException if an error occurs during the database operation
     */
    @NonNull
    public List<BundleReceivedVersion> getReceivedBundleVersions(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String pattern, int limit, int offset, boolean orderAsc) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        pattern = JWildcard.wildcardToSqlPattern(pattern);
        // Versions are always sorted by receive time; only the direction is up to the caller.
        String orderBy = "bundle_created" + getOrderDir(orderAsc);
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();

        String query = queryBuilder.build(
            """
                    SELECT bundle_version, bundle_created, total_size
                    FROM release_bundle_received
                    WHERE source_project_key = ?
                        AND bundle_name = ?
                        AND bundle_version LIKE ?
                    """, orderBy, offset, limit);

        // The query builder adds paging only, so the three parameters bind to the three
        // placeholders in order.
        try (ResultSet rs = jdbcHelper.executeSelect(query, List.of(sourceProjectKey, bundleName, pattern))) {
            return mapBundleReceivedBundleVersions(rs);
        }
    }

    /**
     * Counts the number of received bundle versions based on the specified criteria.
     *
     * @param sourceProjectKey the source project key
     * @param bundleName the name of the bundle
     * @param pattern the search pattern
     * @return the count of received bundle versions
     * @throws SQLException if an error occurs during the database operation
     */
    public int countReceivedBundleVersions(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String pattern) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        pattern = JWildcard.wildcardToSqlPattern(pattern);

        // Counts distinct versions with the same filters as getReceivedBundleVersions, without
        // paging.
        try (ResultSet rs = jdbcHelper.executeSelect(
            """
                    SELECT COUNT(DISTINCT bundle_version) AS distinct_count
                    FROM release_bundle_received
                    WHERE source_project_key = ?
                        AND bundle_name = ?
                        AND bundle_version LIKE ?
                    """, sourceProjectKey, bundleName, pattern)) {
            if (rs.next()) {
                return rs.getInt("distinct_count");
            }
        }
        return 0;
    }

    /**
     * Retrieves a list of artifacts for a specific received bundle version.
     *
     * @param sourceProjectKey the source project key
     * @param bundleName the name of the bundle
     * @param bundleVersion the version of the bundle
     * @param pattern the search pattern
     * @param limit the maximum number of results to return
     * @param offset the offset for pagination
     * @param orderBy the field to order by
     * @param orderAsc true to order ascending, false to order descending
     * @return a list of BundleVersionArtifact objects
     * @throws SQLException if an error occurs during the database operation
     */
    @NonNull
    public List<BundleVersionArtifact> getReceivedBundleVersionArtifacts(@NonNull String sourceProjectKey, @NonNull String bundleName,
                                                                         @NonNull String bundleVersion, @NonNull String pattern, int limit, int offset,
                                                                         @NonNull String orderBy, boolean orderAsc) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        pattern = JWildcard.wildcardToSqlPattern(pattern);

        // On SQL Server, paging is written inline as OFFSET/FETCH after an explicit ORDER BY,
        // which that dialect requires. Every other database goes through the query builder.
        if (bridgeToArtifactory.getDatabaseType()== DbType.MSSQL) {
            return getReceivedBundleVersionArtifactsMSSQL(jdbcHelper, orderBy, sourceProjectKey, bundleName, bundleVersion, pattern, limit, offset, orderAsc);
        }
        return getBundleVersionArtifactsNonMSSQL(sourceProjectKey, bundleName, bundleVersion, pattern, limit, offset, orderBy, orderAsc, jdbcHelper);
    }

    /**
     * Counts the number of received bundle version artifacts based on the specified criteria.
     *
     * @param sourceProjectKey the source project key
     * @param bundleName the name of the bundle
     * @param bundleVersion the version of the bundle
     * @param pattern the search pattern
     * @return the count of received bundle version artifacts
     * @throws SQLException if an error occurs during the database operation
     */
    public int countReceivedBundleVersionArtifacts(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String bundleVersion, @NonNull String pattern) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        pattern = JWildcard.wildcardToSqlPattern(pattern);
        // A match-all pattern can use the stored artifact count instead of counting items
        if (pattern.equalsIgnoreCase("%")) {
            try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT number_of_artifacts
                        FROM release_bundle_received
                        WHERE source_project_key = ?
                          AND bundle_name = ?
                          AND bundle_version = ?
                        """, sourceProjectKey, bundleName, bundleVersion)) {
                // If no row exists for this project, name and version, control reaches the final
                // return and yields 0.
                if (rs.next()) {
                    return rs.getInt("number_of_artifacts");
                }
            }
        } else {
            try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT COUNT(*) AS count
                        FROM release_bundle_item t1
                        JOIN release_bundle_received t2 ON t1.bundle_id = t2.bundle_id
                        WHERE source_project_key = ?
                          AND bundle_name = ?
                          AND bundle_version = ?
                          AND (repository_path LIKE ? OR package_type LIKE ? OR binary_sha256 LIKE ?)
                        """, sourceProjectKey, bundleName, bundleVersion, pattern, pattern, pattern)) {
                if (rs.next()) {
                    return rs.getInt("count");
                }
            }
        }
        return 0;
    }

    @NonNull
    private List<BundleVersionArtifact> getBundleVersionArtifactsNonMSSQL(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String bundleVersion, @NonNull String pattern, long limit, long offset, @NonNull String orderBy, boolean orderAsc, @NonNull JdbcHelper jdbcHelper) throws SQLException {
        // The sort expression depends on the database, because "artifact_name" becomes a
        // dialect-specific SUBSTRING expression.
        orderBy = getArtifactsOrderBy(orderBy, bridgeToArtifactory.getDatabaseType()) +
                getOrderDir(orderAsc);

        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();

        // The inner join with release_bundle_promotion_item supplies repository_path. An item with
        // no promotion row of the same promotion_id and binary_sha256 does not appear in the
        // result.
        String query = queryBuilder.build("""
                SELECT binary_size, t1.binary_sha256, t1.package_type, properties, bpi.repository_path
                FROM release_bundle_item t1
                         JOIN release_bundle_received t2 ON t1.bundle_id = t2.bundle_id
                         JOIN release_bundle_promotion_item bpi ON t2.promotion_id = bpi.promotion_id
                    AND t1.binary_sha256 = bpi.binary_sha256
                WHERE t2.source_project_key = ?
                  AND t2.bundle_name = ?
                  AND t2.bundle_version = ?
                  AND (bpi.repository_path LIKE ? OR t1.package_type LIKE ? OR t1.binary_sha256 LIKE ?)
                """, orderBy, offset, limit);

        try (ResultSet rs = jdbcHelper.executeSelect(query, List.of(sourceProjectKey, bundleName, bundleVersion, pattern, pattern, pattern))) {
            return mapBundleVersionArtifacts(rs);
        }
    }

    @NonNull
    private List<BundleVersionArtifact> getReceivedBundleVersionArtifactsMSSQL(@NonNull JdbcHelper jdbcHelper, @NonNull String orderBy,
                                                                               @NonNull String sourceProjectKey, @NonNull String bundleName,
                                                                               @NonNull String bundleVersion, @NonNull String pattern,
                                                                               int limit, int offset, boolean orderAsc) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(
            """
                    SELECT binary_size, t1.binary_sha256, t1.package_type, properties, bpi.repository_path
                    FROM release_bundle_item t1
                             JOIN release_bundle_received t2 ON t1.bundle_id = t2.bundle_id
                             JOIN release_bundle_promotion_item bpi ON t2.promotion_id = bpi.promotion_id
                        AND t1.binary_sha256 = bpi.binary_sha256
                    WHERE t2.source_project_key = ?
                      AND t2.bundle_name = ?
                      AND t2.bundle_version = ?
                      AND (bpi.repository_path LIKE ? OR t1.package_type LIKE ? OR t1.binary_sha256 LIKE ?)
                    ORDER BY\s""" +
                getArtifactsOrderBy(orderBy, DbType.MSSQL) + getOrderDir(orderAsc) + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY",
            sourceProjectKey, bundleName, bundleVersion, pattern, pattern, pattern, offset, limit)) {
            return mapBundleVersionArtifacts(rs);
        }
    }

    @NonNull
    private static String getArtifactsOrderBy(@NonNull String orderBy, @NonNull DbType dbType) {
        orderBy = switch (orderBy) {
            case "artifact_name" -> getArtifactNameByDbType(dbType);
            case "size" -> "binary_size";
            case "package_type" -> "package_type";
            case "checksum" -> "binary_sha256";
            default -> "repository_path";
        };
        return orderBy;
    }

    @NonNull
    private static String getArtifactNameByDbType(@NonNull DbType dbType) {
        // This switch has no default, so each DbType needs a case. A new enum constant makes this
        // fail to compile until it gets an expression here.
        return switch (dbType) {
            // Each expression takes the text after the last '/', matching the Java code that
            // builds artifactName. For "repo/a/b.jar": the length is 12, and '/' is at position 6
            // of the reversed string, so 12 - 6 + 2 = 8, and the result from position 8 is
            // "b.jar".
            case MYSQL, MARIADB -> "SUBSTRING(bpi.repository_path, CHAR_LENGTH(bpi.repository_path) - LOCATE('/', REVERSE(bpi.repository_path)) + 2)";
            case POSTGRESQL -> "SUBSTRING(bpi.repository_path FROM CHAR_LENGTH(bpi.repository_path) - POSITION('/' IN REVERSE(bpi.repository_path)) + 2 FOR CHAR_LENGTH(bpi.repository_path))";
            case MSSQL -> "SUBSTRING(bpi.repository_path, LEN(bpi.repository_path) - CHARINDEX('/', REVERSE(bpi.repository_path)) + 2, LEN(bpi.repository_path))";
            case DERBY -> "SUBSTR(bpi.repository_path, LENGTH(bpi.repository_path) - LOCATE('/', SUBSTR(bpi.repository_path, 1, LENGTH(bpi.repository_path))) + 1)";
            case ORACLE -> "SUBSTR(bpi.repository_path, LENGTH(bpi.repository_path) - INSTR(REVERSE(bpi.repository_path), '/') + 2)";
        };
    }

    @NonNull
    List<BundleReceivedReleaseBundle> mapBundleReceivedReleaseBundles(@NonNull ResultSet rs) throws SQLException {
        List<BundleReceivedReleaseBundle> releaseBundles = new ArrayList<>();
        while (rs.next()) {
            releaseBundles.add(BundleReceivedReleaseBundle.builder()
                    .name(rs.getString("bundle_name"))
                    .latestVersion(rs.getString("bundle_version"))
                    .sourceProjectKey(rs.getString("source_project_key"))
                    .numberOfVersions(rs.getInt("version_count"))
                    .dateReceived(rs.getLong("bundle_created"))
                    .build());
        }
        return releaseBundles;
    }

    @NonNull
    List<BundleReceivedVersion> mapBundleReceivedBundleVersions(@NonNull ResultSet rs) throws SQLException {
        List<BundleReceivedVersion> versions = new ArrayList<>();
        while (rs.next()) {
            versions.add(BundleReceivedVersion.builder()
                    .version(rs.getString("bundle_version"))
                    .dateReceived(rs.getLong("bundle_created"))
                    .size(rs.getLong("total_size"))
                    .build());
        }
        return versions;
    }

    @NonNull
    List<BundleVersionArtifact> mapBundleVersionArtifacts(@NonNull ResultSet rs) throws SQLException {
        List<BundleVersionArtifact> artifacts = new ArrayList<>();
        while (rs.next()) {
            String repositoryPath = rs.getString("repository_path");
            // The properties column is parsed as a JSON array of objects with snake_case keys. A
            // SQL NULL makes getString return null, and the getBytes call then throws.
            List<LinkedHashMap<String, Object>> properties = BundleJsonUtils.readSnakeCase(
                    rs.getString("properties").getBytes(), new TypeReference<>() {});

            artifacts.add(BundleVersionArtifact.builder()
                    .path(repositoryPath)
                    .artifactName(repositoryPath.substring(repositoryPath.lastIndexOf('/') + 1))
                    .size(rs.getLong("binary_size"))
                    .packageType(rs.getString("package_type"))
                    .checksum(rs.getString("binary_sha256"))
                    .properties(properties)
                    .build());
        }
        return artifacts;
    }

    @NonNull
    private String getOrderDir(boolean orderAsc) {
        // The leading space lets the direction be appended straight after a column name or
        // expression.
        return orderAsc ? " ASC" : " DESC";
    }
}
