/*
 * Reads and writes a release bundle's item rows (release_bundle_item) and the links from items to
 * bundle sources (release_bundle_item_source). Every call gets a JdbcHelper from the bridge.
 * Inserts add one item row under a fresh database id, and its source links in separate calls.
 * Queries count, sum, page and map those rows into BundleArtifact, ReleasableRecord and package
 * group records. The releasable queries fold all files of one package version into a single entry.
 * Their WHERE clauses come from helpers that append SQL fragments and bind values to one shared
 * params list, so the helpers must run in the order of the ? placeholders in the final SQL.
 */
package com.jalrenor.bh.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.dao.record.BundlePackageGroupRecord;
import com.jalrenor.bh.dao.record.BundlePackagesSummaryRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.bundle.BundleArtifactsPage;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBundle;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleSourceUtils;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.querybuilder.BaseQueryBuilder;

/**
 * Lombok generates a constructor over the two final fields, and the ConstructorProperties names
 * let a container that wires by constructor parameter name inject the bridge and the query
 * factory. The class holds no other instance state, so each method depends only on its arguments
 * and the database.
 */
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"bridgeToArtifactory", "queryFactory"}))
public class BundleArtifactRecordDao {

    // --------~--~--~-~-~-~- INSERTS -~-~-~-~--~--~--------

    private static final TypeReference<List<BundleArtifactProperty>> PROPERTIES_TYPE_REF = new TypeReference<>() {};

    // Supplies both the JdbcHelper used by every query and the next database id used as the
    // primary key of new item rows.
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    // Creates a fresh BaseQueryBuilder per query. The builder wraps a base SELECT with an ORDER BY
    // and offset/limit paging, so paging is not written by hand in these queries.
    private final BundleQueryFactory queryFactory;

    // Carries the item count and the summed binary size of one bundle, as read in one query by
    // selectBundleArtifactStats.
    public record BundleArtifactStats(int count, long totalSize) {}


    // Returns the generated id so the caller can pass it to insertBundleArtifactSourceRecord and
    // link the new item to its sources. The id is taken from the bridge before the insert, so it
    // is known without reading generated keys back.
    public long insertBundleArtifactRecord(
            @NonNull final Long bundleId,
            @NonNull final String path,
            @NonNull final String name,
            @NonNull final String binarySha256,
            @NonNull final Long binarySize,
            @NonNull final String sourceRepository,
            @NonNull final String packageType,
            @Nullable final String packageName,
            @Nullable final String packageVersion,
            @Nullable final String properties,
            @Nullable final PackageArtifactRole artifactRole
    ) throws SQLException {
        // The joined path and name is stored in its own column next to the separate path and name
        // columns. mapBundleArtifactRecordWithRepoPath later splits it back apart.
        String pathAndName = BundlePathUtils.joinPathAndName(path, name);
        long newId = bridgeToArtifactory.getNextDatabaseId();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The role is stored as an integer. mapBundleArtifactRecord turns it back into a
        // PackageArtifactRole with byOrdinal, and reads a SQL NULL as a null role.
        Integer packageArtifactRole = PackageArtifactRole.toInteger(artifactRole);
        // The INSERT names no columns, so the 13 values bind by position. They must keep the
        // table's column order: id, bundle, joined path, hash, size, repository, package type,
        // name, version, properties, path, name, role.
        jdbcHelper.executeUpdate(
                "INSERT INTO release_bundle_item VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                newId, bundleId, pathAndName, binarySha256, binarySize, sourceRepository,
                packageType, packageName, packageVersion, properties, path, name, packageArtifactRole
        );
        return newId;
    }

    // Removes every item row of the bundle in one statement. Link rows in
    // release_bundle_item_source are not touched here.
    public void deleteArtifactRecordsByBundleId(final long bundleId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                "DELETE FROM release_bundle_item WHERE bundle_id = ?",
                bundleId
        );
    }

    // Writes one link row per call, so an item coming from several sources needs one call per
    // source id. The SELECT queries below rely on these rows, and an item with none still passes a
    // source filter through the IS NULL branch.
    public void insertBundleArtifactSourceRecord(
            @NonNull final Long bundleArtifactId,
            @NonNull final Integer sourceId
    ) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                "INSERT INTO release_bundle_item_source VALUES(?, ?)",
                bundleArtifactId, sourceId
        );
    }


    // --------~--~--~-~-~-~- QUERIES -~-~-~-~--~--~--------

    /**
     * Retrieves the total size of all artifacts present in a specific Release Bundle.
     */
    @NonNull
    public BundlePackagesSummaryRecord getBundlePackagesSummaryRecord(final long bundleId) throws SQLException {
        // The summary is built from the plain byte sum. An empty bundle yields 0 (see
        // sumBundleArtifactsBytes).
        long totalBytes = sumBundleArtifactsBytes(bundleId);
        return new BundlePackagesSummaryRecord(totalBytes);
    }

    // Counts and sums the bundle's items in a single round trip. An aggregate query without GROUP
    // BY always returns exactly one row, even when no item matches.
    @NonNull
    public BundleArtifactStats selectBundleArtifactStats(final long bundleId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();

        // COALESCE turns the NULL that SUM gives over zero rows into 0, so an empty bundle reports
        // count 0 and size 0.
        String sql = """
                SELECT COUNT(*) as artifact_count,
                       COALESCE(SUM(binary_size), 0) as total_size
                FROM release_bundle_item
                WHERE bundle_id = ?
                """;

        try (ResultSet rs = jdbcHelper.executeSelect(sql, bundleId)) {
            // No check on the result of next() is needed, because the aggregate always yields one
            // row.
            rs.next();
            return new BundleArtifactStats(
                    rs.getInt("artifact_count"),
                    rs.getLong("total_size")
            );
        }
    }

    /**
     * Retrieves a list of all releasable records (both packages and standalone artifacts)
     * included in a specific Release Bundle.
     */
    @NonNull
    public List<ReleasableRecord> selectReleasableRecords(
            @NonNull final BundleRecord record,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy,
            @NonNull final String orderBy,
            @Nullable final Integer offset,
            @Nullable final Integer limit
    ) throws SQLException {
        // Builds one entry per package version plus one per standalone artifact, filters and
        // orders them in SQL, then pages them in memory.
        long bundleId = record.getBundleId();
        // Insertion order is kept so the returned list follows the SQL ORDER BY. It also folds the
        // several rows of one releasable, one row per source link, into a single record.
        Map<Long, ReleasableRecord> releasablesById = new LinkedHashMap<>();

        // The bind order follows the SQL text. The four LEAD ordinals fill the four CASE
        // placeholders, then the two bundle ids fill the two subquery WHERE clauses. Filter values
        // from buildReleasableRecordsWhereClause are appended after them because the outer WHERE
        // comes last.
        List<Object> params = new LinkedList<>(
                Arrays.asList(
                        PackageArtifactRole.LEAD.ordinal(),
                        PackageArtifactRole.LEAD.ordinal(),
                        PackageArtifactRole.LEAD.ordinal(),
                        PackageArtifactRole.LEAD.ordinal(),
                        bundleId,
                        bundleId
                )
        );
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        // This helper both returns the WHERE text and appends its bind values to params. It must
        // run before params.toArray() so the values are in place.
        String whereClause = buildReleasableRecordsWhereClause(record, params, filterBy);
        // @formatter:off
        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build(String.format("""
                    SELECT package_type,
                           releasable_name,
                           package_version,
                           source_repository,
                           releasable_id,
                           artifact_path,
                           repository_path,
                           binary_sha256,
                           binary_size,
                           bundle_source_id
                    FROM (SELECT package_type,
                                 package_name as releasable_name,
                                 package_version,
                                 source_repository,
                                 SUM(binary_size) as binary_size,
                                 MIN(binary_sha256) as binary_sha256,
                                 COALESCE(
                                     MAX(CASE WHEN package_artifact_role = ? THEN artifact_path END),
                                     MIN(artifact_path)
                                 ) as artifact_path,
                                 COALESCE(
                                     MAX(CASE WHEN package_artifact_role = ? THEN artifact_name END),
                                     MIN(artifact_name)
                                 ) as artifact_name,
                                 COALESCE(
                                     MAX(CASE WHEN package_artifact_role = ? THEN repository_path END),
                                     MIN(repository_path)
                                 ) as repository_path,
                                 COALESCE(
                                     MAX(CASE WHEN package_artifact_role = ? THEN bundle_artifact_id END),
                                     MIN(bundle_artifact_id)
                                 ) as releasable_id
                          FROM release_bundle_item
                          WHERE bundle_id = ?
                            AND package_name IS NOT NULL
                            AND package_version IS NOT NULL
                          GROUP BY package_type,
                                   package_name,
                                   package_version,
                                   source_repository
                          UNION
                          SELECT package_type,
                                 artifact_name as releasable_name,
                                 package_version,
                                 source_repository,
                                 binary_size,
                                 binary_sha256,
                                 artifact_path,
                                 artifact_name,
                                 repository_path,
                                 bundle_artifact_id as releasable_id
                          FROM release_bundle_item
                          WHERE bundle_id = ?
                            AND package_version IS NULL) U
                    LEFT OUTER JOIN release_bundle_item_source S
                      ON S.bundle_artifact_id = U.releasable_id
                    %s
                    """,
                    whereClause
                ),
                orderBy.toLowerCase(),
                null,
                null
            ),
            params.toArray()
        )) {
            // @formatter:on
            while (rs.next()) {
                // For a package, the SQL picks the id of its LEAD-role row, or the smallest item
                // id when no row has that role. For a standalone artifact it is the item's own id.
                long id = rs.getLong("releasable_id");
                // getInt returns 0 for the NULL that the LEFT OUTER JOIN yields when an item has
                // no source link, so such releasables collect a source id of 0.
                int sourceId = rs.getInt("bundle_source_id");

                // The first row seen for an id fixes the record's fields, and later rows only add
                // their source id. For example, releasable 7 linked to sources 1 and 2 arrives as
                // two rows and becomes one record with sourceIds [1, 2]. mapReleasableRecord is
                // SneakyThrows because a computeIfAbsent lambda cannot throw SQLException.
                releasablesById.computeIfAbsent(id, key -> mapReleasableRecord(id, rs))
                        .getSourceIds()
                        .add(sourceId);

            }
            // A releasable has a row for each of its sources, so the page is taken of the releasables, not of the rows
            return releasablesById.values().stream()
                    .skip(Objects.requireNonNullElse(offset, 0))
                    .limit(Objects.requireNonNullElse(limit, Integer.MAX_VALUE))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Counts all releasable records in a specific Release Bundle matching the filter criteria.
     */
    public int countReleasableRecords(
            @NonNull final BundleRecord record,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) throws SQLException {
        // Counts packages and standalone artifacts in two UNIONed subqueries and adds the two
        // subtotals.
        int total = 0;
        // The two clause builders each add their bundle id first and then their filter values.
        // Calling the package builder before the artifact builder makes params read: package
        // bundle id, package filters, artifact bundle id, artifact filters. That matches the order
        // of placeholders in the SQL.
        List<Object> params = new LinkedList<>();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        String wherePackagesClause = buildReleasablePackageRecordsWhereClause(record, params, filterBy);
        String whereArtifactsClause = buildReleasableArtifactRecordsWhereClause(record, params, filterBy);

        // The constant 'A'/'B' column keeps the two result rows distinct. UNION drops duplicate
        // rows, so without it equal subtotals such as 3 and 3 would merge into one row and the
        // total would be 3 instead of 6.
        try (ResultSet rs = jdbcHelper.executeSelect(
                String.format(
                        """
                                            SELECT 'A', COUNT(*) as subtotal
                                            FROM (SELECT DISTINCT
                                                         source_repository,
                                                         package_type,
                                                         package_name,
                                                         package_version
                                                  FROM release_bundle_item R1
                                                  LEFT OUTER JOIN release_bundle_item_source S1
                                                  ON S1.bundle_artifact_id = R1.bundle_artifact_id
                                                  WHERE bundle_id = ?
                                                    AND package_name IS NOT NULL
                                                    AND package_version IS NOT NULL
                                                    %s) package_counter
                                            UNION
                                            SELECT 'B', COUNT(DISTINCT R2.bundle_artifact_id) as subtotal
                                            FROM release_bundle_item R2
                                            LEFT OUTER JOIN release_bundle_item_source S2
                                            ON S2.bundle_artifact_id = R2.bundle_artifact_id
                                            WHERE bundle_id = ?
                                              AND package_version IS NULL
                                              %s
                                            """,
                        wherePackagesClause,
                        whereArtifactsClause
                ),
                params.toArray()
        )) {
            while (rs.next()) {
                // Up to two rows are summed: the number of distinct package versions and the
                // number of distinct standalone item ids. Each is counted after the source join
                // and the filters.
                total += rs.getInt("subtotal");
            }
            return total;
        }
    }

    /**
     * Retrieves all artifacts included in a list of packages from a specific Release Bundle.
     */
    @NonNull
    public List<BundleArtifact> selectArtifactRecordsByPackages(
            @NonNull final BundleRecord record,
            @NonNull final List<Long> releasableIds
    ) throws SQLException {
        // Expands the given item ids into every file of the packages they belong to. Passing one
        // lead id returns all items of that package version in the bundle.
        long bundleId = record.getBundleId();
        // The id list fills the (#) placeholder and the bundle id fills the later ?, in that
        // order. Ids of items without a package name or version add no package key, so they
        // contribute no rows.
        List<Object> params = new LinkedList<>(
                Arrays.asList(releasableIds, bundleId)
        );
        List<BundleArtifact> records = new LinkedList<>();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();

        // The inner query finds the distinct package keys (type, name, version, repository) of the
        // given ids. The join then returns every item of the bundle with the same key.
        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT R.*
                        FROM release_bundle_item R
                        INNER JOIN (SELECT DISTINCT
                                           package_type,
                                           package_name,
                                           package_version,
                                           source_repository
                                    FROM release_bundle_item
                                    WHERE bundle_artifact_id IN (#)
                                      AND package_name IS NOT NULL
                                      AND package_version IS NOT NULL) P
                        ON R.package_type = P.package_type
                          AND R.package_name = P.package_name
                          AND R.package_version = P.package_version
                          AND R.source_repository = P.source_repository
                        WHERE R.bundle_id = ?
                        """,
                params.toArray()
        )) {
            while (rs.next()) {
                records.add(mapBundleArtifactRecord(rs));
            }
            return records;
        }
    }

    /**
     * Retrieves all package types included in a specific Release Bundle.
     */
    @NonNull
    public List<String> selectReleasablePackageTypes(@NonNull final BundleRecord bundle) throws SQLException {
        // Reads each package type used in the bundle once, sorted ascending by the database.
        List<String> packageTypes = new LinkedList<>();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT DISTINCT package_type
                        FROM release_bundle_item
                        WHERE bundle_id = ?
                        ORDER BY package_type ASC""",
                bundle.getBundleId()
        )) {
            while (rs.next()) {
                String packageType = rs.getString("package_type");
                packageTypes.add(packageType);
            }
            return packageTypes;
        }
    }

    /**
     * Retrieves all source IDs associated with a list of releasable artifact IDs.
     */
    @NonNull
    public Map<Long, Set<Long>> selectSourceIds(@NonNull final List<Long> releasableIds) throws SQLException {
        // Groups source links by item id. Items with no link row are absent from the returned map
        // instead of mapping to an empty set.
        Map<Long, Set<Long>> sourceIds = new HashMap<>();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet rs = jdbcHelper.executeSelect("""
                SELECT bundle_artifact_id,
                       bundle_source_id
                FROM release_bundle_item_source
                WHERE bundle_artifact_id IN (#)
                """,
                releasableIds
        )) {
            while (rs.next()) {
                long artifactId = rs.getLong("bundle_artifact_id");
                long sourceId = rs.getLong("bundle_source_id");

                // A set per item drops repeated links to the same source.
                sourceIds.computeIfAbsent(artifactId, key -> new HashSet<>())
                        .add(sourceId);
            }
            return sourceIds;
        }
    }


    // --------~--~--~-~-~-~- SQL HELPER  -~-~-~-~--~--~--------

    @NonNull
    private String buildReleasableRecordsWhereClause(
            @NonNull final BundleRecord record,
            @NonNull final List<Object> params,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        // The conditions refer to the aliases of the outer releasable query (releasable_name,
        // package_version, package_type, bundle_source_id, artifact_name). The result is a
        // complete WHERE clause, or an empty string when no filter applies.
        StringJoiner whereClause = new StringJoiner(" AND ");
        populateFilterBySearchTermReleasableCondition(params, whereClause, filterBy);
        populateFilterByPackageTypeCondition(params, whereClause, filterBy);
        populateFilterBySourcesCondition(record, params, whereClause, filterBy);
        populateFilterByNoSha256OciPackageVersionCondition(whereClause, filterBy);
        // With no active filter the string is empty and the outer query runs unfiltered.
        return whereClause.length() > 0
                ? "WHERE " + whereClause
                : "";
    }

    // Used for the package half of countReleasableRecords. The returned fragment starts with AND
    // because it is appended to that subquery's existing WHERE.
    @NonNull
    private String buildReleasablePackageRecordsWhereClause(
            @NonNull final BundleRecord record,
            @NonNull final List<Object> params,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        // The bundle id is added before any filter value because the subquery's bundle_id
        // placeholder comes before the appended fragment.
        params.add(record.getBundleId());
        StringJoiner whereClause = new StringJoiner(" AND ");
        populateFilterBySearchTermPackageCondition(params, whereClause, filterBy);
        populateFilterByPackageTypeCondition(params, whereClause, filterBy);
        populateFilterBySourcesCondition(record, params, whereClause, filterBy);
        populateFilterByNoSha256OciPackageVersionCondition(whereClause, filterBy);
        return whereClause.length() > 0
                ? "AND " + whereClause
                : "";
    }

    // Same layout as the package builder, for the standalone-artifact half of the count. It uses
    // an artifact-name search and applies no OCI sha256 condition.
    @NonNull
    private String buildReleasableArtifactRecordsWhereClause(
            @NonNull final BundleRecord record,
            @NonNull final List<Object> params,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        // As in the package builder, this bundle id must come before this fragment's filter values
        // to line up with the second subquery's placeholder.
        params.add(record.getBundleId());
        StringJoiner whereClause = new StringJoiner(" AND ");
        populateFilterBySearchTermArtifactCondition(params, whereClause, filterBy);
        populateFilterByPackageTypeCondition(params, whereClause, filterBy);
        populateFilterBySourcesCondition(record, params, whereClause, filterBy);
        return whereClause.length() > 0
                ? "AND " + whereClause
                : "";
    }

    // Turns NAME_OR_VERSION search terms into prefix matches on name or version. For example, the
    // term "app" adds "((releasable_name LIKE ? OR package_version LIKE ?))" with the values
    // "app%" and "app%".
    private void populateFilterBySearchTermReleasableCondition(
            @NonNull final List<Object> params,
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> searchTerms = filterBy.get(BundleDetailsFilterOption.NAME_OR_VERSION);
        if (Objects.nonNull(searchTerms) && !searchTerms.isEmpty()) {
            StringJoiner searchTermsClause = new StringJoiner(" OR ");
            // Blank terms are dropped. If all terms are blank the OR list stays empty and no
            // condition is added, which the length check below handles.
            searchTerms = searchTerms.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            for (String searchTerm : searchTerms) {
                // Two values per term, one for each placeholder in the fragment added next. Both
                // are added in the same loop so each value stays paired with its placeholder,
                // whatever the iteration order of the set.
                params.add(searchTerm + "%");
                params.add(searchTerm + "%");
                searchTermsClause.add("(releasable_name LIKE ? OR package_version LIKE ?)");
            }
            if (searchTermsClause.length() > 0) {
                whereClause.add("(" + searchTermsClause + ")");
            }
        }
    }

    // Same prefix search for the package count subquery, which has no releasable_name alias and so
    // matches package_name.
    private void populateFilterBySearchTermPackageCondition(
            @NonNull final List<Object> params,
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> searchTerms = filterBy.get(BundleDetailsFilterOption.NAME_OR_VERSION);
        if (Objects.nonNull(searchTerms) && !searchTerms.isEmpty()) {
            StringJoiner searchTermsClause = new StringJoiner(" OR ");
            searchTerms = searchTerms.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            for (String searchTerm : searchTerms) {
                params.add(searchTerm + "%");
                params.add(searchTerm + "%");
                searchTermsClause.add("(package_name LIKE ? OR package_version LIKE ?)");
            }
            if (searchTermsClause.length() > 0) {
                whereClause.add("(" + searchTermsClause + ")");
            }
        }
    }

    // For standalone artifacts only the artifact name is matched, so each term binds a single
    // value.
    private void populateFilterBySearchTermArtifactCondition(
            @NonNull final List<Object> params,
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> searchTerms = filterBy.get(BundleDetailsFilterOption.NAME_OR_VERSION);
        if (Objects.nonNull(searchTerms) && !searchTerms.isEmpty()) {
            StringJoiner searchTermsClause = new StringJoiner(" OR ");
            searchTerms = searchTerms.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            for (String searchTerm : searchTerms) {
                params.add(searchTerm + "%");
                searchTermsClause.add("artifact_name LIKE ?");
            }
            if (searchTermsClause.length() > 0) {
                whereClause.add("(" + searchTermsClause + ")");
            }
        }
    }

    // Matches package types exactly, OR-ed together. Unlike the search terms, the values are not
    // checked for blanks.
    private void populateFilterByPackageTypeCondition(
            @NonNull final List<Object> params,
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> packageTypes = filterBy.get(BundleDetailsFilterOption.PACKAGE_TYPES);
        if (Objects.nonNull(packageTypes) && !packageTypes.isEmpty()) {
            StringJoiner packageTypesClause = new StringJoiner(" OR ");
            for (String packageType : packageTypes) {
                params.add(packageType);
                packageTypesClause.add("package_type = ?");
            }
            whereClause.add("(" + packageTypesClause + ")");
        }
    }

    // Active when any value of SKIP_OCI_SHA256_IMAGES parses as true. Boolean.parseBoolean accepts
    // "true" in any case and treats anything else as false.
    private void populateFilterByNoSha256OciPackageVersionCondition(
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> skip = filterBy.get(BundleDetailsFilterOption.SKIP_OCI_SHA256_IMAGES);
        if (Objects.nonNull(skip) && skip.stream().anyMatch(Boolean::parseBoolean)) {
            // Keeps standalone artifacts, versions not matching the LIKE pattern sha256__%, and
            // rows named list.manifest.json. The two literals are written into the SQL text, so
            // this condition binds no parameter.
            whereClause.add(
                    """
                             (
                                 package_version IS NULL
                              OR package_version NOT LIKE '%s'
                              OR artifact_name = '%s'
                             )
                            """.formatted("sha256__%", "list.manifest.json")
            );
        }
    }

    // Turns SOURCE_BUILDS and SOURCE_RELEASE_BUNDLES filters into source-id conditions. Each
    // resolved id binds one parameter.
    private void populateFilterBySourcesCondition(
            @NonNull final BundleRecord record,
            @NonNull final List<Object> params,
            @NonNull final StringJoiner whereClause,
            @NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy
    ) {
        Set<String> sources = getInputSources(filterBy);
        if (!sources.isEmpty()) {
            // Names are resolved against the sources stored on the bundle record, so ids stay in
            // scope for this bundle.
            Set<Integer> sourceIds = getSourceIds(record, sources);
            StringJoiner sourcesClause = new StringJoiner(" OR ");
            for (Integer sourceId : sourceIds) {
                params.add(sourceId);
                sourcesClause.add("bundle_source_id = ?");
            }
            // Always OR-ed in, so items with no source link match any source filter. For example,
            // build "app:12" resolving to source 3 gives "(bundle_source_id = ? OR
            // bundle_source_id IS NULL)" with the value 3.
            sourcesClause.add("bundle_source_id IS NULL");
            whereClause.add("(" + sourcesClause + ")");
        }
    }

    // Merges the build and bundle filters into one set. A build and a bundle with the same
    // name:version text become a single entry.
    @NonNull
    private Set<String> getInputSources(@NonNull final Map<BundleDetailsFilterOption, Set<String>> filterBy) {
        Set<String> sources = new HashSet<>();
        Set<String> sourceBuilds = filterBy.get(BundleDetailsFilterOption.SOURCE_BUILDS);
        if (Objects.nonNull(sourceBuilds)) {
            sources.addAll(sourceBuilds);
        }
        Set<String> sourceBundles = filterBy.get(BundleDetailsFilterOption.SOURCE_RELEASE_BUNDLES);
        if (Objects.nonNull(sourceBundles)) {
            sources.addAll(sourceBundles);
        }
        return sources;
    }

    @NonNull
    private Set<Integer> getSourceIds(
            @NonNull final BundleRecord record,
            @NonNull final Set<String> inputSources
    ) {
        Set<Integer> sourceIds = new HashSet<>();
        // The bundle's sources JSON is parsed again on each call.
        List<BundlePredicateSource> sources = BundleSourceUtils.parseBundleSources(record.getSourcesJson());
        for (String inputSource : inputSources) {
            // unknown sources map to an id that matches no row
            findSourceId(inputSource, sources).ifPresentOrElse(
                    sourceIds::add,
                    () -> sourceIds.add(-1)
            );
        }
        return sourceIds;
    }

    @NonNull
    private Optional<Integer> findSourceId(
            @NonNull final String inputSource,
            @NonNull final List<BundlePredicateSource> sources
    ) {
        // Input is expected as name:version. The text before the first colon is the name and the
        // next segment is the version, so "app:12" gives name "app" and version "12".
        String[] inputSourceParts = inputSource.split(":");
        String name = inputSourceParts[0];
        String version = inputSourceParts[1];
        // Sources are checked in list order and the first match wins. Build and bundle sources are
        // both compared against the same name and version.
        for (BundlePredicateSource source : sources) {
            if (source.getSourceType() == BundleSourceType.BUILDS) {
                // Only the first build of a build source is compared.
                BundlePredicateSourceBuild build = source.getBuilds().getFirst();
                if (build.getBuildName().equals(name) && build.getBuildNumber().equals(version)) {
                    return Optional.of(source.getSourceId());
                }
            }
            if (source.getSourceType() == BundleSourceType.RELEASE_BUNDLES) {
                // Only the first release bundle of a bundle source is compared.
                BundlePredicateSourceBundle bundle = source.getReleaseBundles().getFirst();
                if (bundle.getReleaseBundleName().equals(name) && bundle.getReleaseBundleVersion().equals(version)) {
                    return Optional.of(source.getSourceId());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Retrieves statistics of Release Bundle packages grouped by their package type, package name, package version
     * and source repository.
     */
    @NonNull
    public List<BundlePackageGroupRecord> selectBundlePackageRecords(
            final long bundleId,
            @Nullable final Integer offset,
            @Nullable final Integer limit
    ) throws SQLException {
        // One record per distinct (type, name, version, repository) with its item count. Offset
        // and limit go to the query builder through BundleDaoUtils.asLong.
        List<BundlePackageGroupRecord> bundlePackagesRecords = Lists.newLinkedList();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        // Versions are ordered descending within each package name. Package type comes first.
        String orderBy = "package_type, package_name, package_version DESC";

        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build("""
                                SELECT package_type, package_name, package_version, source_repository, COUNT(*) AS artifacts_count
                                FROM release_bundle_item
                                WHERE bundle_id = ?
                                GROUP BY package_type, package_name, package_version, source_repository
                                """,
                        orderBy, BundleDaoUtils.asLong(offset), BundleDaoUtils.asLong(limit)),
                bundleId
        )) {
            while (rs.next()) {
                bundlePackagesRecords.add(mapBundlePackagesRecord(rs));
            }
        }
        return bundlePackagesRecords;
    }

    /**
     * Retrieves a page of the package versions of a given package type within a Release Bundle,
     * each with one of its repository paths.
     */
    @NonNull
    public List<BundleArtifact> selectBundlePackageVersionCommonArtifactRecords(
            final long bundleId,
            @NonNull final String packageType,
            @NonNull final Integer offset,
            @NonNull final Integer limit
    ) throws SQLException {
        // One row per repository, name and version of the given package type. MIN picks the
        // lexically smallest repository path in each group as its representative.
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        String orderBy = "package_name, package_version DESC";
        List<BundleArtifact> records = Lists.newLinkedList();

        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build("""
                                SELECT source_repository, package_name, package_version, MIN(repository_path) repository_path
                                FROM release_bundle_item
                                WHERE bundle_id = ? AND package_type = ?
                                GROUP BY source_repository, package_name, package_version
                                """,
                        orderBy, BundleDaoUtils.asLong(offset), BundleDaoUtils.asLong(limit)),
                bundleId, packageType
        )) {
            while (rs.next()) {
                // Only the selected columns are mapped: repository, name, version and the split
                // path and name.
                records.add(mapBundleArtifactRecordWithRepoPath(rs));
            }
            return records;
        }
    }

    /**
     * Returns the total count and page of BundleArtifact instances included in a Release Bundle.
     */
    @NonNull
    public BundleArtifactsPage selectBundleArtifactRecords(
            final long bundleId,
            @Nullable final Integer offset,
            @Nullable final Integer limit
    ) throws SQLException {
        // Validates paging input before any query. For example, limit 0 or offset -1 raises
        // BundleBadRequestException, while a null offset or limit passes.
        if (limit != null && limit <= 0) {
            throw new BundleBadRequestException("Limit must be greater than 0: " + limit);
        }
        if (offset != null && offset < 0) {
            throw new BundleBadRequestException("Offset must be greater than or equal to 0: " + offset);
        }
        // The total is read in its own query so the page carries the full count regardless of
        // offset and limit.
        int totalCount = selectTotalArtifactsCount(bundleId, null);
        return selectArtifactsPage(bundleId, null, offset, limit, totalCount);
    }

    /**
     * Returns the total count and page of BundleArtifact instances included in a single package type within a Release Bundle.
     */
    @NonNull
    public BundleArtifactsPage selectBundlePackageArtifactRecords(
            final long bundleId,
            @NonNull final String packageType,
            @NonNull final Integer offset,
            @NonNull final Integer limit
    ) throws SQLException {
        // Counts only items of the given type, so the total matches the filtered page.
        int totalCount = selectTotalArtifactsCount(bundleId, packageType);
        return selectArtifactsPage(bundleId, packageType, offset, limit, totalCount);
    }

    /**
     * Retrieves a list of generic 'artifact' records in a specific Release Bundle.
     * A 'generic' record has no package name or version and its package type is neither 'vcs' nor 'gitlfs'.
     */
    @NonNull
    public List<BundleArtifact> selectGenericArtifacts(
            final long bundleId,
            @Nullable final Integer offset,
            @Nullable final Integer limit
    ) throws SQLException {
        // Selects items with no package name or version, excluding the vcs and gitlfs types. The
        // two type literals are written into the SQL text rather than bound.
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();

        List<BundleArtifact> bundleArtifactRecords = Lists.newLinkedList();
        String query = """
                SELECT *
                FROM release_bundle_item
                WHERE bundle_id = ?
                    AND package_name IS NULL
                    AND package_version IS NULL
                    AND package_type NOT IN ('%s', '%s')
                """
                .formatted("vcs", "gitlfs");
        // No ORDER BY is passed, only offset and limit.
        String constructedQuery = queryBuilder.build(query, null, BundleDaoUtils.asLong(offset),
                BundleDaoUtils.asLong(limit));

        try (ResultSet rs = jdbcHelper.executeSelect(constructedQuery, bundleId)) {
            while (rs.next()) {
                bundleArtifactRecords.add(mapBundleArtifactRecord(rs));
            }
            return bundleArtifactRecords;
        }
    }

    /**
     * Maps a single artifact result set entry including the repository path to a BundleArtifact entity.
     */
    @NonNull
    public static BundleArtifact mapBundleArtifactRecordWithRepoPath(@NonNull final ResultSet rs) throws SQLException {
        // repository_path holds the joined path and name, so both builder fields are split from
        // that one column.
        String pathAndName = rs.getString("repository_path");
        return BundleArtifact.builder()
                .path(BundlePathUtils.splitPathFromName(pathAndName))
                .name(BundlePathUtils.splitNameFromPath(pathAndName))
                .sourceRepoKey(rs.getString("source_repository"))
                .packageName(rs.getString("package_name"))
                .packageVersion(rs.getString("package_version"))
                .build();
    }

    /**
     * Maps a single artifact result set entry to a BundleArtifact entity.
     */
    @NonNull
    public static BundleArtifact mapBundleArtifactRecord(@NonNull final ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL. The getObject check below tells a missing role apart from
        // ordinal 0.
        int artifactRoleInt = rs.getInt("package_artifact_role");
        // A NULL artifact_path becomes an empty path. A NULL properties column stays null (see
        // parseProperties).
        return BundleArtifact.builder()
                .path(Optional.ofNullable(rs.getString("artifact_path")).orElse(""))
                .name(rs.getString("artifact_name"))
                .sha256(rs.getString("binary_sha256"))
                .size(rs.getLong("binary_size"))
                .sourceRepoKey(rs.getString("source_repository"))
                .packageType(rs.getString("package_type"))
                .packageName(rs.getString("package_name"))
                .packageVersion(rs.getString("package_version"))
                .packageArtifactRole(rs.getObject("package_artifact_role") == null ? null : PackageArtifactRole.byOrdinal(artifactRoleInt))
                .properties(parseProperties(rs.getString("properties")))
                .build();
    }

    /**
     * Retrieves the total count of BundleArtifact instances included in a Release Bundle (or package type).
     */
    public int selectTotalArtifactsCount(final long bundleId, @Nullable final String packageType) throws SQLException {
        // Two query texts are used so the number of bound values always matches the placeholders:
        // one for the whole bundle and one limited to a package type.
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        String query = packageType == null
                ? """
                SELECT COUNT(*) AS total_count
                FROM release_bundle_item
                WHERE bundle_id = ?
                """
                : """
                SELECT COUNT(*) AS total_count
                FROM release_bundle_item
                WHERE bundle_id = ? AND package_type = ?
                """;
        return packageType == null
                ? jdbcHelper.executeSelectCount(query, bundleId)
                : jdbcHelper.executeSelectCount(query, bundleId, packageType);
    }

    // Decodes the properties column as snake_case JSON into a property list, or returns null when
    // the column is NULL.
    @Nullable
    private static List<BundleArtifactProperty> parseProperties(@Nullable final String clob) {
        return Objects.isNull(clob) ? null
                : BundleJsonUtils.readSnakeCase(clob.getBytes(StandardCharsets.UTF_8), PROPERTIES_TYPE_REF);
    }

    /**
     * Retrieves a page of BundleArtifact instances for a specific Release Bundle or package type.
     */
    @NonNull
    @VisibleForTesting
    BundleArtifactsPage selectArtifactsPage(
            final long bundleId,
            @Nullable final String packageType,
            @Nullable final Integer offset,
            @Nullable final Integer limit,
            final int totalCount
    ) throws SQLException {
        // Both page methods use this query after their own count. Ordering by item id keeps
        // consecutive pages from overlapping.
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();

        List<BundleArtifact> bundleArtifactRecords = Lists.newLinkedList();
        StringBuilder query = new StringBuilder("""
                SELECT *
                FROM release_bundle_item
                WHERE bundle_id = ?
                """);

        // The type condition and its bind value are added together, matching the two executeSelect
        // branches below.
        if (packageType != null) {
            query.append(" AND package_type = ?");
        }

        String orderBy = "bundle_artifact_id ASC";
        String constructedQuery = queryBuilder.build(query.toString(), orderBy, BundleDaoUtils.asLong(offset),
                BundleDaoUtils.asLong(limit));

        try (ResultSet rs = packageType == null
                ? jdbcHelper.executeSelect(constructedQuery, bundleId)
                : jdbcHelper.executeSelect(constructedQuery, bundleId, packageType)) {
            while (rs.next()) {
                bundleArtifactRecords.add(mapBundleArtifactRecord(rs));
            }
            // The page pairs the caller's total with the rows read here.
            return new BundleArtifactsPage(totalCount, bundleArtifactRecords);
        }
    }

    /**
     * Maps a package group record entry to a BundlePackageGroupRecord entity.
     */
    @NonNull
    private static BundlePackageGroupRecord mapBundlePackagesRecord(@NonNull final ResultSet rs) throws SQLException {
        // Maps one grouped row. artifacts_count is the COUNT(*) alias of
        // selectBundlePackageRecords.
        return BundlePackageGroupRecord.builder()
                .numOfArtifacts(rs.getLong("artifacts_count"))
                .packageType(rs.getString("package_type"))
                .packageName(rs.getString("package_name"))
                .packageVersion(rs.getString("package_version"))
                .packageRepository(rs.getString("source_repository"))
                .build();
    }

    /**
     * Maps a releasable record result set entry to a ReleasableRecord.
     */
    @NonNull
    @SneakyThrows
    private ReleasableRecord mapReleasableRecord(
            @NonNull final Long id,
            @NonNull final ResultSet rs
    ) {
        // Reads the current row of the releasable query. sourceIds starts as a new mutable list
        // because selectReleasableRecords appends a source id for every row of the same
        // releasable.
        return ReleasableRecord.builder()
                .id(id)
                .packageType(rs.getString("package_type"))
                .name(rs.getString("releasable_name"))
                .version(rs.getString("package_version"))
                .sourceRepoKey(rs.getString("source_repository"))
                .path(rs.getString("artifact_path"))
                .pathAndName(rs.getString("repository_path"))
                .sha256(rs.getString("binary_sha256"))
                .size(rs.getLong("binary_size"))
                .sourceIds(new LinkedList<>())
                .build();
    }

    /**
     * Retrieves the total size (in bytes) of all artifacts present in a specific Release Bundle.
     */
    public long sumBundleArtifactsBytes(final long bundleId) throws SQLException {
        // Sums binary sizes of all items in the bundle.
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet rs = jdbcHelper.executeSelect("""
                        SELECT SUM(binary_size)
                        FROM release_bundle_item
                        WHERE bundle_id = ?
                        """,
                bundleId
        )) {
            rs.next();
            // SUM over zero rows is NULL, and getLong returns 0 for NULL, so an empty bundle
            // yields 0.
            return rs.getLong(1);
        }
    }
}
