/*
 * Stores and queries release bundle promotion rows in the release_bundle_promotion table, joining
 * release_bundle whenever a lookup goes by repository, bundle name, version, artifact path or
 * environment. Each method fetches a JdbcHelper from the bridge, binds its values positionally and
 * maps rows before the ResultSet is closed. Paged queries pass their SQL, an order-by string, an
 * offset and a limit to a BaseQueryBuilder from the query factory. Enum columns are written as
 * ordinals and turned back into enums by mapPromotionRecord, which is shared by most selects and
 * public for other DAOs. WHERE fragments and their bind values are built together, so placeholder
 * order and parameter order stay aligned, and the count methods reuse the listing builders.
 */
package com.jalrenor.bh.dao;

import com.google.common.collect.Lists;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.promotion.PromotionByArtifactContext;
import com.jalrenor.bh.context.request.promotion.PromotionByEnvContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionArtifactSummary;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.querybuilder.BaseQueryBuilder;

/**
 * Holds no mutable state besides its two final collaborators. Every query closes its ResultSet
 * through try-with-resources, so returned lists, maps and records are fully built before the
 * method returns.
 */
@AllArgsConstructor
public class BundlePromotionRecordDao {

    /**
     * Supplies both new primary keys for inserts and the JdbcHelper. The helper is fetched again
     * in each method rather than kept in a field.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    /**
     * A new BaseQueryBuilder is created for each paged query. It receives the base SQL plus an
     * order-by string, an offset and a limit.
     */
    private final BundleQueryFactory queryFactory;

    /**
     * Returns the promotion id. That id comes from the bridge's id source before the insert runs,
     * not from the database, so callers can pass it straight to the update methods below.
     */
    public long insertBundlePromotionRecord(
            long bundleId,
            @NonNull String environment,
            @NonNull String serviceId,
            @NonNull EventStatus status,
            @NonNull PromotionXrayRetrievalStatus retrievalStatus,
            @NonNull Long createdAt,
            @NonNull String createdBy,
            @NonNull PromotionType promotionType,
            @Nullable String targetsMappingSha256,
            @NonNull PromotionOperationType operationType,
            @NonNull PromotionAuthorizationType authorizationType
    ) throws SQLException {
        long newId = this.bridgeToArtifactory.getNextDatabaseId();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        // The stored creator is this abbreviated form, which may differ from createdBy. The LIKE
        // filters on promotion_created_by match the stored value.
        String createdByAbbrev = BundleDaoUtils.abbreviateCreatedBy(createdBy);
        // The INSERT has no column list, so the 13 values bind by the table's column order in the
        // sequence given here; adding or reordering a table column shifts every later value. The
        // schema is always written as V4, and targetsMappingSha256 is the only nullable value.
        // Enums are stored as ordinal(), so each stored number depends on the declaration order of
        // that enum's constants.
        jdbcHelper.executeUpdate(
                "INSERT INTO release_bundle_promotion VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                newId,
                bundleId,
                environment,
                serviceId,
                status.ordinal(),
                createdAt,
                createdByAbbrev,
                retrievalStatus.ordinal(),
                PromotionSchema.V4.ordinal(),
                promotionType.ordinal(),
                targetsMappingSha256,
                operationType.ordinal(),
                authorizationType.ordinal()
        );
        return newId;
    }

    /**
     * Only the status column of the row with this id changes. Nothing here checks that a row
     * matched, so an unknown id goes unnoticed.
     */
    public void updatePromotionRecordStatus(long promotionId, @NonNull EventStatus status) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                """
                        UPDATE release_bundle_promotion
                        SET promotion_status = ?
                        WHERE promotion_id = ?
                        """,
                status.ordinal(),
                promotionId
        );
    }

    /**
     * Both deleteBundlePromotionRecord and selectBundlePromotionRecord(bundleId, createdAt) look
     * rows up by this timestamp. After this update, callers must use the new value.
     */
    public void updatePromotionRecordCreationTime(long promotionId, @NonNull Long createdAt) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                """
                        UPDATE release_bundle_promotion
                        SET promotion_created = ?
                        WHERE promotion_id = ?
                        """,
                createdAt,
                promotionId
        );
    }

    /**
     * Once the status leaves PENDING_RETRIEVAL, selectPendingXrayRecordsAfterTimestamp stops
     * returning the row.
     */
    public void updatePromotionXrayRetrievalStatusRecord(long promotionId, @NonNull PromotionXrayRetrievalStatus retrievalStatus)
            throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                """
                        UPDATE release_bundle_promotion
                        SET xray_retrieval_status = ?
                        WHERE promotion_id = ?
                        """,
                retrievalStatus.ordinal(),
                promotionId
        );
    }

    /**
     * Rows are matched by bundle id plus creation time rather than by promotion id, so every row
     * sharing that pair is removed. Rows in release_bundle_promotion_item are not touched here.
     */
    public void deleteBundlePromotionRecord(long bundleId, @NonNull Long createdAt) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate(
                """
                        DELETE FROM release_bundle_promotion
                        WHERE promotion_bundle_id = ?
                          AND promotion_created = ?
                        """,
                bundleId,
                createdAt
        );
    }

    /**
     * Lists COMPLETED ENVIRONMENT promotions whose items include the given repository path.
     * Results are limited to the bundle repository resolved from the request's project.
     */
    @NonNull
    public List<BundlePromotionArtifactSummary> selectPromoteReleaseBundlesByArtifactPath(
            @NonNull String artifactPath,
            @NonNull PromotionByArtifactContext ctx,
            int offset) throws SQLException {
        List<BundlePromotionArtifactSummary> releaseBundles = new LinkedList<>();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = this.queryFactory.createSqlBuilder();
        // The repository comes from the project key, so the same path promoted from another
        // project's bundle repository is excluded.
        String bundleRepo = BundleProjectUtils.resolveBundleRepoKey(ctx.getProject());
        // The raw context values are joined with one space and lowercased below. For example,
        // "created" and "DESC" become "created desc".
        String orderBy = ctx.getOrderBy() + " " + ctx.getOrderDirection();
        String query =
                """
                        SELECT rbp.promotion_environment, rbp.promotion_created, rbp.promotion_created_by,
                        rbp.promotion_status, rb.bundle_repository, rb.bundle_name, rb.bundle_version
                        FROM release_bundle_promotion_item rbpi
                        JOIN release_bundle_promotion rbp ON rbpi.promotion_id = rbp.promotion_id
                        JOIN release_bundle rb ON rbp.promotion_bundle_id = rb.bundle_id
                        WHERE rbpi.repository_path = ? AND rb.bundle_repository = ?
                        AND rbp.promotion_status = ? AND rbp.promotion_type = ?
                        """;
        // The offset comes from the argument, not the context. The limit is unboxed from the
        // context, so a null limit throws NullPointerException before any SQL runs.
        String bQuery = queryBuilder.build(
            query,
            orderBy.toLowerCase(),
            (long) offset,
            (long) ctx.getLimit().intValue()
        );

        // Bind order follows the placeholders: path, repository, then the COMPLETED status ordinal
        // and the ENVIRONMENT type ordinal.
        try (ResultSet rs = jdbcHelper.executeSelect(
            bQuery,
            artifactPath,
            bundleRepo,
            EventStatus.COMPLETED.ordinal(),
            PromotionType.ENVIRONMENT.ordinal()
        )) {
            while (rs.next()) {
                // The project key is copied from the request into each summary; it is not read
                // from the row.
                releaseBundles.add(mapReleaseBundlePromotionRecord(rs, ctx.getProject()));
            }
            return releaseBundles;
        }
    }

    /**
     * Returns ENVIRONMENT promotions created strictly before the cutoff that are still STARTED,
     * DELETING or ROLLING_BACK. Rows in any other status are left out.
     */
    @NonNull
    public List<PromotionRecord> selectFailedPromotionRecords(long beforeEpochMillis) throws SQLException {
        List<PromotionRecord> failedBundlePromotions = Lists.newLinkedList();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_created < ?
                          AND promotion_status IN (?, ?, ?)
                          AND promotion_type = ?
                        """,
                beforeEpochMillis,
                EventStatus.STARTED.ordinal(),
                EventStatus.DELETING.ordinal(),
                EventStatus.ROLLING_BACK.ordinal(),
                PromotionType.ENVIRONMENT.ordinal()
        )) {
            while (rs.next()) {
                failedBundlePromotions.add(mapPromotionRecord(rs));
            }
            return failedBundlePromotions;
        }
    }

    /**
     * Same idea for TARGETS promotions: any status except COMPLETED qualifies, including failure
     * states, as long as the row predates the cutoff.
     */
    @NonNull
    public List<PromotionRecord> selectNonCompletedTargetPromotionRecords(long beforeEpochMillis) throws SQLException {
        List<PromotionRecord> nonCompletedBundlePromotions = Lists.newLinkedList();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_created < ?
                          AND promotion_status != ?
                          AND promotion_type = ?
                        """,
                beforeEpochMillis,
                EventStatus.COMPLETED.ordinal(),
                PromotionType.TARGETS.ordinal()
        )) {
            while (rs.next()) {
                nonCompletedBundlePromotions.add(mapPromotionRecord(rs));
            }
            return nonCompletedBundlePromotions;
        }
    }

    /**
     * The promotion id is the key written by the insert, so at most one row is expected. Only the
     * first row is mapped.
     */
    public @NonNull Optional<PromotionRecord> selectBundlePromotionRecord(long promotionId) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_id = ?
                        """,
            promotionId
        )) {
            return rs.next() ? Optional.of(mapPromotionRecord(rs)) : Optional.empty();
        }
    }

    /**
     * If several rows share the bundle id and timestamp, the query has no ORDER BY, so the
     * database's row order decides which one is returned.
     */
    public @NonNull Optional<PromotionRecord> selectBundlePromotionRecord(long bundleId, @NonNull Long createdAt) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_bundle_id = ?
                          AND promotion_created = ?
                        """,
            bundleId,
            createdAt
        )) {
            return rs.next() ? Optional.of(mapPromotionRecord(rs)) : Optional.empty();
        }
    }

    /**
     * Finds the STARTED promotion of this bundle to this environment that was created strictly
     * after createdAt. DESC order makes the first row the newest: with rows at 100 and 200 and
     * createdAt 50, the row at 200 is returned.
     */
    @NonNull
    public Optional<PromotionRecord> selectBundlePromotionRecordInProgress(
            long bundleId,
            @NonNull String environment,
            @NonNull Long createdAt) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_bundle_id = ?
                          AND promotion_environment = ?
                          AND promotion_created > ?
                          AND promotion_status = ?
                        ORDER BY promotion_created DESC
                        """,
                bundleId,
                environment,
                createdAt,
                EventStatus.STARTED.ordinal()
        )) {
            return rs.next() ? Optional.of(mapPromotionRecord(rs)) : Optional.empty();
        }
    }

    /**
     * Returns promotions waiting for Xray data: status SCANNING, retrieval PENDING_RETRIEVAL, and
     * created strictly after the timestamp. A row created exactly at the timestamp is skipped.
     */
    @NonNull
    public List<PromotionRecord> selectPendingXrayRecordsAfterTimestamp(long timestamp) throws SQLException {
        List<PromotionRecord> bundlePromotions = Lists.newLinkedList();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT * FROM release_bundle_promotion
                        WHERE promotion_status = ?
                          AND xray_retrieval_status = ?
                          AND promotion_created > ?
                        """,
                EventStatus.SCANNING.ordinal(),
                PromotionXrayRetrievalStatus.PENDING_RETRIEVAL.ordinal(),
                timestamp
        )) {
            while (rs.next()) {
                bundlePromotions.add(mapPromotionRecord(rs));
            }
            return bundlePromotions;
        }
    }

    /**
     * Matches every promotion type with this status, across all bundles.
     */
    @NonNull
    public List<PromotionRecord> selectPromotionRecordsByStatus(@NonNull EventStatus status) throws SQLException {
        return selectPromotionRecords("SELECT * FROM release_bundle_promotion WHERE promotion_status = ?", status.ordinal());
    }

    @NonNull
    public List<PromotionRecord> selectPromotionRecordsByStatus(long bundleId, @NonNull EventStatus status) throws SQLException {
        return selectPromotionRecords("SELECT * FROM release_bundle_promotion WHERE promotion_bundle_id = ? AND promotion_status = ?",
                bundleId, status.ordinal());
    }

    /**
     * Shared row loop for the status queries. The params are bound positionally, so their count
     * and order must match the '?' placeholders in query.
     */
    @NonNull
    private List<PromotionRecord> selectPromotionRecords(@NonNull String query, Object... params) throws SQLException {
        List<PromotionRecord> bundlePromotions = Lists.newLinkedList();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(query, params)) {
            while (rs.next()) {
                bundlePromotions.add(mapPromotionRecord(rs));
            }
            return bundlePromotions;
        }
    }

    /**
     * Returns one page of promotions for a bundle name in a repository, across all its versions,
     * each paired with its bundle row. The LinkedHashMap iterates in the SQL result order.
     */
    @NonNull
    public Map<PromotionRecord, BundleRecord> selectPromotionWithBundleRecords(@NonNull PromotionsGetByBundleContext ctx)
            throws SQLException {
        Map<PromotionRecord, BundleRecord> bundlesWithPromotions = new LinkedHashMap<>();
        String orderBy = this.buildBundleRecordsOrderByClause(ctx.getOrderBy(), ctx.getOrderDirection());
        BaseQueryBuilder queryBuilder = this.queryFactory.createSqlBuilder();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        List<Object> params = new LinkedList<>();
        // This must run before the query is built. It fills params in the same order as the
        // placeholders in the WHERE text it returns.
        String conditions = this.buildPromotionWithBundleRecordsWhereClause(ctx, params);

        // Selecting A.* and B.* puts the bundle and promotion columns in one row.
        // mapPromotionRecord and BundleRecordDao.mapBundleRecord each read their own columns by
        // name from that row.
        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build(
                        """
                                SELECT A.*, B.*
                                FROM release_bundle A
                                INNER JOIN release_bundle_promotion B ON A.bundle_id = B.promotion_bundle_id
                                """
                                + conditions,
                        orderBy.toLowerCase(),
                        (long) ctx.getOffset().intValue(),
                        (long) ctx.getLimit().intValue()
                ),
                params.toArray()
        )) {
            while (rs.next()) {
                bundlesWithPromotions.put(mapPromotionRecord(rs), BundleRecordDao.mapBundleRecord(rs));
            }
            return bundlesWithPromotions;
        }
    }

    /**
     * Lists every promotion of one bundle version, newest first, without paging. With no operation
     * types given, no operation filter is applied.
     */
    @NonNull
    public List<PromotionRecord> selectBundlePromotionRecords(@NonNull BundleVersionBaseContext ctx,
                                                              @NonNull PromotionOperationType... operationTypes)
            throws SQLException {
        List<PromotionRecord> bundlePromotions = Lists.newLinkedList();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        List<Object> params = new LinkedList<>();
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());
        params.add(ctx.getReleaseBundleVersion());
        StringBuilder whereClause = new StringBuilder();

        // Appends after the three bundle keys already in params, which matches where %s sits at
        // the end of the WHERE clause.
        populateOperationTypesCondition(whereClause, params, operationTypes);

        // formatted() inserts either the operation fragment or an empty string. The values
        // themselves still go through placeholders.
        try (ResultSet rs = jdbcHelper.executeSelect(
            """
                    SELECT B.*
                    FROM release_bundle A
                    INNER JOIN release_bundle_promotion B ON A.bundle_id = B.promotion_bundle_id
                    WHERE bundle_repository = ? AND bundle_name = ? AND bundle_version = ? %s
                    ORDER BY promotion_created DESC
                    """.formatted(whereClause),
            params.toArray()
        )) {
            while (rs.next()) {
                bundlePromotions.add(mapPromotionRecord(rs));
            }
            return bundlePromotions;
        }
    }

    /**
     * Returns the newest promotion of the version that ended COMPLETED, DELETION_FAILED or
     * ROLLBACK_FAILED, optionally limited to the given operation types.
     */
    @NonNull
    public Optional<PromotionRecord> selectBundleLastPromotionRecord(@NonNull BundleVersionBaseContext ctx,
                                                                     @NonNull PromotionOperationType... operationTypes)
            throws SQLException {
        BaseQueryBuilder queryBuilder = this.queryFactory.createSqlBuilder();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        List<Object> params = new LinkedList<>();
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());
        params.add(ctx.getReleaseBundleVersion());
        // These three ordinals fill IN (?, ?, ?). They must come after the three bundle keys and
        // before any operation list added below.
        params.add(EventStatus.COMPLETED.ordinal());
        params.add(EventStatus.DELETION_FAILED.ordinal());
        params.add(EventStatus.ROLLBACK_FAILED.ordinal());
        StringBuilder whereClause = new StringBuilder();

        populateOperationTypesCondition(whereClause, params, operationTypes);

        // Ordering by promotion_created desc with offset 0 and limit 1 leaves only the newest
        // matching row.
        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build(
                        """
                                SELECT B.*
                                FROM release_bundle A
                                INNER JOIN release_bundle_promotion B ON A.bundle_id = B.promotion_bundle_id
                                WHERE bundle_repository = ? AND bundle_name = ? AND bundle_version = ? AND promotion_status IN (?, ?, ?) %s
                                """.formatted(whereClause),
                        "promotion_created desc",
                        0L,
                        1L
                ),
                params.toArray()
        )) {
            return rs.next() ? Optional.of(mapPromotionRecord(rs)) : Optional.empty();
        }
    }

    /**
     * Adds an operation_type filter only when types are given; an empty array leaves both the
     * fragment and params unchanged. The fragment begins with AND, so it must follow an existing
     * condition.
     */
    private void populateOperationTypesCondition(@NonNull StringBuilder whereClause, @NonNull List<Object> params,
                                                 @NonNull PromotionOperationType... operationTypes) {
        if (ArrayUtils.isEmpty(operationTypes)) {
            return;
        }
        // The ordinals go into a single list parameter. For example, types with ordinals 0 and 2
        // add the one element [0, 2].
        List<Integer> operationIds = Arrays.stream(operationTypes).map(Enum::ordinal).toList();
        // the list parameter fills the '#' placeholder
        whereClause.append("AND operation_type IN (#)");
        params.add(operationIds);
    }

    /**
     * Returns one page of promotions for a single bundle version. The matching total comes from
     * selectPromotionsCount(PromotionsGetByVersionContext), which builds the same WHERE clause.
     */
    @NonNull
    public List<PromotionRecord> selectBundlePromotionRecords(@NonNull PromotionsGetByVersionContext ctx) throws SQLException {
        List<PromotionRecord> bundlePromotions = Lists.newLinkedList();
        String orderBy = this.buildBundleRecordsOrderByClause(ctx.getOrderBy(), ctx.getOrderDirection());
        BaseQueryBuilder queryBuilder = this.queryFactory.createSqlBuilder();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        List<Object> params = new LinkedList<>();
        // params receives the repository, name, version and any filter patterns, in placeholder
        // order.
        String conditions = this.buildPromotionsByBundleVersionWhereClause(ctx, params);

        try (ResultSet rs = jdbcHelper.executeSelect(
                queryBuilder.build(
                        """
                                SELECT B.*
                                FROM release_bundle A
                                INNER JOIN release_bundle_promotion B ON A.bundle_id = B.promotion_bundle_id
                                """
                                + conditions,
                        orderBy.toLowerCase(),
                        (long) ctx.getOffset().intValue(),
                        (long) ctx.getLimit().intValue()
                ),
                params.toArray()
        )) {
            while (rs.next()) {
                bundlePromotions.add(mapPromotionRecord(rs));
            }
            return bundlePromotions;
        }
    }

    /**
     * Builds the clause for a bundle name across versions. The joiner prefix yields "WHERE
     * bundle_repository = ? AND bundle_name = ?", with the two keys added to params in that order.
     */
    @NonNull
    private String buildPromotionWithBundleRecordsWhereClause(
            @NonNull PromotionsGetByBundleContext ctx,
            @NonNull List<Object> params
    ) {
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add("bundle_repository = ?");
        conditions.add("bundle_name = ?");
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());

        // A blank filter adds nothing. Otherwise one prefix pattern is bound three times: filter
        // "prod" becomes "prod%" and matches a version, environment or creator starting with prod.
        // A % or _ in the filter keeps its LIKE wildcard meaning.
        if (StringUtils.isNotBlank(ctx.getFilterBy())) {
            conditions.add("(A.bundle_version LIKE ? OR B.promotion_environment LIKE ? OR B.promotion_created_by LIKE ?)");
            String pattern = ctx.getFilterBy() + "%";
            params.add(pattern);
            params.add(pattern);
            params.add(pattern);
        }
        return conditions.toString();
    }

    /**
     * Same layout as the bundle-level builder plus bundle_version, giving three key params before
     * any filter.
     */
    @NonNull
    private String buildPromotionsByBundleVersionWhereClause(
            @NonNull PromotionsGetByVersionContext ctx,
            @NonNull List<Object> params
    ) {
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add("bundle_repository = ?");
        conditions.add("bundle_name = ?");
        conditions.add("bundle_version = ?");
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());
        params.add(ctx.getReleaseBundleVersion());

        // The version is already fixed here, so the filter only matches environment or creator,
        // with two bindings for the two LIKEs.
        if (StringUtils.isNotBlank(ctx.getFilterBy())) {
            conditions.add("(B.promotion_environment LIKE ? OR B.promotion_created_by LIKE ?)");
            String pattern = ctx.getFilterBy() + "%";
            params.add(pattern);
            params.add(pattern);
        }
        return conditions.toString();
    }

    /**
     * Lowercases the sort option's text and uppercases the direction: an option printing as
     * Created with direction asc gives "created ASC". Callers lowercase the whole string again, so
     * the direction's case makes no difference.
     */
    @NonNull
    private String buildBundleRecordsOrderByClause(
            @NonNull PromotionSortOption orderBy,
            @NonNull BundleSortDirectionOption orderDir
    ) {
        String formattedOrderBy = orderBy.toString().toLowerCase();
        String formattedOrderDir = orderDir.toString().toUpperCase();
        return String.format("%s %s", formattedOrderBy, formattedOrderDir);
    }

    /**
     * Counts promotions per status. A status with no rows is absent from the map rather than
     * mapped to 0.
     */
    @NonNull
    public Map<EventStatus, Integer> selectPromotionsCountByStatus() throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();

        try (ResultSet rs = jdbcHelper.executeSelect(
                """
                        SELECT promotion_status, COUNT(*) as count
                        FROM release_bundle_promotion
                        GROUP BY promotion_status
                        """
        )) {
            return mapPromotionStatusCount(rs);
        }
    }

    /**
     * Total for selectPromotionWithBundleRecords: the same WHERE clause and params, without offset
     * or limit.
     */
    public int selectPromotionsCount(@NonNull PromotionsGetByBundleContext ctx) throws SQLException {
        List<Object> params = new LinkedList<>();
        String conditions = this.buildPromotionWithBundleRecordsWhereClause(ctx, params);
        return selectPromotionsCount(params, conditions);
    }

    /**
     * Total for the version-level selectBundlePromotionRecords page, built from the same clause.
     */
    public int selectPromotionsCount(@NonNull PromotionsGetByVersionContext ctx) throws SQLException {
        List<Object> params = new LinkedList<>();
        String conditions = this.buildPromotionsByBundleVersionWhereClause(ctx, params);
        return selectPromotionsCount(params, conditions);
    }

    /**
     * Public and static so other queries can map rows that contain the promotion columns. It reads
     * every promotion column by name, so a narrower projection, such as the summary queries here,
     * cannot be passed in. Integer columns become enums again, reversing the ordinal() writes.
     */
    @NonNull
    public static PromotionRecord mapPromotionRecord(@NonNull ResultSet rs) throws SQLException {
        return PromotionRecord.builder()
                .promotionId(rs.getLong("promotion_id"))
                .bundleId(rs.getLong("promotion_bundle_id"))
                .stage(rs.getString("promotion_environment"))
                .serviceId(rs.getString("promotion_service_id"))
                .status(mapPromotionStatus(rs))
                .retrievalStatus(PromotionXrayRetrievalStatus.byOrdinal(rs.getInt("xray_retrieval_status")))
                .createdBy(rs.getString("promotion_created_by"))
                .createdAt(rs.getLong("promotion_created"))
                .schema(PromotionSchema.byOrdinal(rs.getInt("promotion_schema")))
                .type(PromotionType.byOrdinal(rs.getInt("promotion_type")))
                .targetsMappingHash(rs.getString("targets_mapping_sha256"))
                .operationType(PromotionOperationType.resolve(rs.getInt("operation_type")))
                .authorizationType(PromotionAuthorizationType.byOrdinal(rs.getInt("promotion_authorization_type")))
                .build();
    }

    /**
     * Counts promotion ids over the same join as the listing queries, so the total agrees with the
     * rows that pages are cut from.
     */
    private int selectPromotionsCount(@NonNull List<Object> params, @NonNull String conditions) throws SQLException {
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        return jdbcHelper.executeSelectCount(
            """
                    SELECT COUNT(B.promotion_id) FROM release_bundle A
                    INNER JOIN release_bundle_promotion B ON A.bundle_id = B.promotion_bundle_id
                    """
                    + conditions,
            params.toArray()
        );
    }

    /**
     * The EnumMap iterates in EventStatus declaration order. Each grouped row's ordinal is
     * converted back to its status.
     */
    @NonNull
    private static Map<EventStatus, Integer> mapPromotionStatusCount(@NonNull ResultSet rs) throws SQLException {
        Map<EventStatus, Integer> promotionStatusCount = new EnumMap<>(EventStatus.class);
        while (rs.next()) {
            promotionStatusCount.put(mapPromotionStatus(rs), rs.getInt("count"));
        }
        return promotionStatusCount;
    }

    /**
     * Used by both the record mapper and the status count; each reads promotion_status from its
     * own row.
     */
    public static @NonNull EventStatus mapPromotionStatus(@NonNull ResultSet rs) throws SQLException {
        return EventStatus.byOrdinal(rs.getInt("promotion_status"));
    }

    /**
     * Builds a summary from the seven-column projection of the artifact-path and environment
     * queries. The environment column fills both environment and stage, and the creation millis
     * give both the ISO text and the raw value.
     */
    private @NonNull BundlePromotionArtifactSummary mapReleaseBundlePromotionRecord(@NonNull ResultSet rs, @NonNull String projectKey)
            throws SQLException {
        return BundlePromotionArtifactSummary.builder()
                .releaseBundleName(rs.getString("bundle_name"))
                .releaseBundleVersion(rs.getString("bundle_version"))
                .repositoryKey(rs.getString("bundle_repository"))
                .projectKey(projectKey)
                .environment(rs.getString("promotion_environment"))
                .stage(rs.getString("promotion_environment"))
                .createdBy(rs.getString("promotion_created_by"))
                .created(BundleDateTimeUtils.formatIsoDateTime(rs.getLong("promotion_created")))
                .createdMillis(rs.getLong("promotion_created"))
                .build();
    }

    /**
     * Lists bundles in the project's bundle repository whose latest completed promotion is an
     * ENVIRONMENT promotion to the given environment.
     */
    @NonNull
    public List<BundlePromotionArtifactSummary> selectPromoteReleaseBundlesByEnv(
            @NonNull String environment,
            @NonNull PromotionByEnvContext ctx,
            int offset) throws SQLException {
        List<BundlePromotionArtifactSummary> releaseBundles = new LinkedList<>();
        List<Object> params = new ArrayList<>();
        JdbcHelper jdbcHelper = this.bridgeToArtifactory.getJdbcHelper();
        BaseQueryBuilder queryBuilder = this.queryFactory.createSqlBuilder();
        String bundleRepo = BundleProjectUtils.resolveBundleRepoKey(ctx.getProject());
        String orderBy = ctx.getOrderBy() + " " + ctx.getOrderDirection();
        // For each bundle, the correlated subquery finds the latest creation time among its
        // COMPLETED promotions of any type and environment. The outer row must have exactly that
        // time and match the type and environment. For example, completed promotions to DEV at 100
        // and QA at 200 list the bundle for QA only. If the newest completed promotion is a
        // TARGETS one, the bundle is excluded. Two rows sharing the maximum time can both appear.
        String query =
                """
                        SELECT promotion_environment, promotion_created, promotion_created_by,
                               promotion_status, bundle_repository, bundle_name, bundle_version
                        FROM release_bundle
                         JOIN release_bundle_promotion ON bundle_id = promotion_bundle_id
                        WHERE bundle_repository = ?
                            AND promotion_type = ?
                            AND %s
                            AND promotion_created = (
                                SELECT MAX(promotion_created)
                                FROM release_bundle_promotion
                                WHERE promotion_bundle_id = bundle_id
                                AND promotion_status = ?
                            )
                        AND promotion_environment = ?
                        """.formatted(BundleRecordDao.getBundleOriginCondition());

        // Param order follows the placeholders: repository, type, subquery status, environment.
        // The origin condition inserted by formatted() gets no params, so it must contain no '?'
        // or the bindings would shift.
        params.add(bundleRepo);
        params.add(PromotionType.ENVIRONMENT.ordinal());
        params.add(EventStatus.COMPLETED.ordinal());
        params.add(environment);
        String bQuery = queryBuilder.build(
                query,
                orderBy.toLowerCase(),
                (long) offset,
                (long) ctx.getLimit().intValue()
        );

        try (ResultSet rs = jdbcHelper.executeSelect(
                bQuery,
                params.toArray()
        )) {
            while (rs.next()) {
                releaseBundles.add(mapReleaseBundlePromotionRecord(rs, ctx.getProject()));
            }
            return releaseBundles;
        }
    }
}
