/*
 * Reads and writes release_bundle rows through the JdbcHelper obtained from the Artifactory
 * bridge, and maps each row to BundleRecord or a richer view through the shared mapBundleRecord.
 * Enum columns hold ordinal() values and are decoded with byOrdinal, and the draft flag is stored
 * as 1 or 0. Listing queries build a WHERE clause and a positional parameter list in step and pass
 * ordering and paging to a BaseQueryBuilder from BundleQueryFactory. Many of them also splice in
 * the current-stage promotion join or the origin condition. Artifact row deletion and artifact
 * statistics are delegated to BundleArtifactRecordDao.
 */
package com.jalrenor.bh.dao;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.context.request.bundle.BundleGroupsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleLatestReleasedVersionsContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.BundlesByArtifactContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleStagesBoardGetContext;
import com.jalrenor.bh.dao.BundleArtifactRecordDao.BundleArtifactStats;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.dao.record.BundleByArtifactRecord;
import com.jalrenor.bh.dao.record.BundlePromotionRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.dao.record.BundleSummaryRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetContext;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetRequest;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleId;
import com.jalrenor.bh.resource.model.response.bundle.element.LatestReleasedBundleVersion;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleVersionRetentionRecord;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.querybuilder.BaseQueryBuilder;

/**
 * Holds no state beyond its three collaborators, which Lombok's constructor takes in field order.
 * Statuses, origins, schema and authorization types are stored as ordinals, so reordering or
 * inserting enum constants changes the meaning of rows already stored. Any query that splices in
 * CURRENT_PROMOTION_JOIN must put the two CURRENT_STAGE_STATUSES lists first in its parameters,
 * because the join's # placeholders come before every WHERE placeholder. Bundles with no matching
 * promotion come back with null CP columns.
 */
@AllArgsConstructor
public class BundleRecordDao {

    /**
     * Promotion statuses that make a promotion the current stage of a bundle (as the last promotion record)
     */
    private static final List<Integer> CURRENT_STAGE_STATUSES = List.of(
            EventStatus.COMPLETED.ordinal(),
            EventStatus.DELETION_FAILED.ordinal(),
            EventStatus.ROLLBACK_FAILED.ordinal());

    /**
     * Joins the current stage promotion (CP) of every bundle (A), if it has one; takes CURRENT_STAGE_STATUSES twice
     */
    private static final String CURRENT_PROMOTION_JOIN = """
            LEFT JOIN release_bundle_promotion CP ON CP.promotion_bundle_id = A.bundle_id
              AND CP.promotion_status IN (#)
              AND CP.promotion_created = (
                  SELECT MAX(LP.promotion_created)
                  FROM release_bundle_promotion LP
                  WHERE LP.promotion_bundle_id = A.bundle_id
                    AND LP.promotion_status IN (#)
              )
            """;

    /**
     * Source of the JdbcHelper for every statement and of the ids given to new rows.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    /**
     * Supplies the BaseQueryBuilder that receives the order-by text, offset and limit of the paged
     * queries.
     */
    private final BundleQueryFactory queryFactory;
    /**
     * Deletes a bundle's artifact rows and supplies the artifact count and total size used in
     * summaries.
     */
    private final BundleArtifactRecordDao artifactRecordDao;

    /**
     * The id is taken from the bridge before the insert, so the caller gets it without reading
     * back generated keys. The 16 values must stay in the order of the 16 listed columns.
     * bundle_schema is always written as BundleSchema.LATEST, and createdBy passes through
     * BundleDaoUtils.abbreviateCreatedBy before it is stored.
     */
    public long insertBundleRecord(
            @NonNull String repositoryKey,
            @NonNull String bundleName,
            @NonNull String bundleVersion,
            @NonNull String serviceId,
            @NonNull String signingKeyName,
            @NonNull EventStatus status,
            @NonNull BundleXrayTriggeringStatus xrayTriggeringStatus,
            long createdAt,
            @NonNull String createdBy,
            @NonNull BundleOrigin origin,
            @NonNull String sourcesJson,
            @Nullable String tag,
            @Nullable String xraySha256,
            boolean draft
    ) throws SQLException {
        long newId = bridgeToArtifactory.getNextDatabaseId();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        jdbcHelper.executeUpdate("""
                        INSERT INTO release_bundle (
                          bundle_id,
                          bundle_repository,
                          bundle_name,
                          bundle_version,
                          bundle_service_id,
                          bundle_status,
                          bundle_created,
                          bundle_created_by,
                          xray_triggering_status,
                          bundle_schema,
                          bundle_signing_key_name,
                          bundle_origin,
                          bundle_tag,
                          bundle_sources,
                          bundle_xray_sha256,
                          bundle_draft
                        ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                newId,
                repositoryKey,
                bundleName,
                bundleVersion,
                serviceId,
                status.ordinal(),
                createdAt,
                BundleDaoUtils.abbreviateCreatedBy(createdBy),
                xrayTriggeringStatus.ordinal(),
                BundleSchema.LATEST.ordinal(),
                signingKeyName,
                origin.ordinal(),
                tag,
                sourcesJson,
                xraySha256,
                draft ? 1 : 0
        );
        return newId;
    }

    /**
     * The affected-row count is ignored here and in the other single-column updates below, so an
     * unknown bundleId changes nothing and raises no error.
     */
    public void updateBundleRecordStatus(long bundleId, @NonNull EventStatus status) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET bundle_status = ? WHERE bundle_id = ?",
                status.ordinal(), bundleId);
    }

    /**
     * Status, Xray checksum and sources are set in one statement, so the three columns change
     * together.
     */
    public void updateBundleRecordSourcesAndStatus(long bundleId, @NonNull EventStatus status,
                                                   @NonNull String xraySha256, @NonNull String sourcesJson)
            throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate("""
                        UPDATE release_bundle
                        SET bundle_status = ?, bundle_xray_sha256 = ?, bundle_sources = ?
                        WHERE bundle_id = ?
                        """,
                status.ordinal(), xraySha256, sourcesJson, bundleId);
    }

    /**
     * Writes 1 for a draft and 0 otherwise, the encoding that mapBundleRecord and the bundle_draft
     * = 0 filters read back.
     */
    public void updateBundleRecordDraftState(long bundleId, boolean draft) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET bundle_draft = ? WHERE bundle_id = ?",
                draft ? 1 : 0, bundleId);
    }

    public void updateBundleXrayTriggeringStatusRecord(long bundleId, @NonNull BundleXrayTriggeringStatus status)
            throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET xray_triggering_status = ? WHERE bundle_id = ?",
                status.ordinal(), bundleId);
    }

    public void updateBundleRecordTag(long bundleId, @Nullable String tag) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET bundle_tag = ? WHERE bundle_id = ?",
                tag, bundleId);
    }

    /**
     * Writes NULL as a literal, so no value is bound for the tag.
     */
    public void deleteBundleRecordTag(long bundleId) throws SQLException {
        bridgeToArtifactory.getJdbcHelper().executeUpdate(
                "UPDATE release_bundle SET bundle_tag = NULL WHERE bundle_id = ?",
                bundleId);
    }

    /**
     * Deletes the bundle record, its artifact records and its received row, if the record exists
     */
    public void deleteBundleRecord(@NonNull String repositoryKey, @NonNull String bundleName,
                                   @NonNull String bundleVersion) throws SQLException {
        // Looks the id up by repository, name and version; when nothing matches, the method does
        // nothing.
        OptionalLong bundleId = selectBundleId(repositoryKey, bundleName, bundleVersion);
        if (bundleId.isPresent()) {
            // Rows keyed by the bundle id are removed first (artifacts, then the received row) and
            // the bundle row last. If the work stops part way, the bundle row is still there, so
            // the id can be found again.
            artifactRecordDao.deleteArtifactRecordsByBundleId(bundleId.getAsLong());
            bridgeToArtifactory.getJdbcHelper().executeUpdate(
                    "DELETE FROM release_bundle_received WHERE bundle_id = ?",
                    bundleId.getAsLong());
            bridgeToArtifactory.getJdbcHelper().executeUpdate(
                    "DELETE FROM release_bundle WHERE bundle_id = ?",
                    bundleId.getAsLong());
        }
    }

    /**
     * Selects versions that are STARTED, FAILED or DELETING and were created strictly before
     * beforeEpochMillis.
     */
    @NonNull
    public List<BundleRecord> selectFailedBundleRecords(long beforeEpochMillis) throws SQLException {
        return selectBundleRecords("""
                        SELECT * FROM release_bundle
                        WHERE bundle_created < ?
                          AND bundle_status IN (?, ?, ?)
                        """,
                beforeEpochMillis,
                EventStatus.STARTED.ordinal(),
                EventStatus.FAILED.ordinal(),
                EventStatus.DELETING.ordinal());
    }

    @NonNull
    public List<BundleRecord> selectBundleRecordsByStatus(@NonNull EventStatus status) throws SQLException {
        return selectBundleRecords("SELECT * FROM release_bundle WHERE bundle_status = ?", status.ordinal());
    }

    /**
     * The creation time must be strictly after afterEpochMillis, and draft versions are left out.
     */
    @NonNull
    public List<BundleRecord> selectNonDraftBundlesAfterTimestamp(@NonNull BundleXrayTriggeringStatus status,
                                                                  long afterEpochMillis) throws SQLException {
        return selectBundleRecords("""
                        SELECT * FROM release_bundle
                        WHERE xray_triggering_status = ?
                          AND bundle_created > ?
                          AND bundle_draft = 0
                        """,
                status.ordinal(),
                afterEpochMillis);
    }

    /**
     * Only the first matching row is read; an empty OptionalLong means no version has that
     * repository, name and version.
     */
    @NonNull
    public OptionalLong selectBundleId(@NonNull String repositoryKey, @NonNull String bundleName,
                                       @NonNull String bundleVersion) throws SQLException {
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT bundle_id FROM release_bundle
                        WHERE bundle_repository = ? AND bundle_name = ? AND bundle_version = ?
                        """,
                repositoryKey, bundleName, bundleVersion)) {
            return rs.next() ? OptionalLong.of(rs.getLong("bundle_id")) : OptionalLong.empty();
        }
    }

    /**
     * All matching rows are mapped and the first one is kept; the result is empty when none match.
     */
    @NonNull
    public Optional<BundleRecord> selectBundleRecord(@NonNull String repositoryKey, @NonNull String bundleName,
                                                     @NonNull String bundleVersion) throws SQLException {
        return selectBundleRecords("""
                        SELECT * FROM release_bundle
                        WHERE bundle_repository = ? AND bundle_name = ? AND bundle_version = ?
                        """,
                repositoryKey, bundleName, bundleVersion).stream().findFirst();
    }

    @NonNull
    public Optional<BundleRecord> selectBundleRecord(long bundleId) throws SQLException {
        return selectBundleRecords("SELECT * FROM release_bundle WHERE bundle_id = ?", bundleId)
                .stream().findFirst();
    }

    /**
     * Reads only the origin column and decodes its ordinal; the result is empty when the version
     * is absent.
     */
    @NonNull
    public Optional<BundleOrigin> selectBundleOrigin(@NonNull String repositoryKey, @NonNull String bundleName,
                                                     @NonNull String bundleVersion) throws SQLException {
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT bundle_origin FROM release_bundle
                        WHERE bundle_repository = ? AND bundle_name = ? AND bundle_version = ?
                        """,
                repositoryKey, bundleName, bundleVersion)) {
            return rs.next() ? Optional.of(BundleOrigin.byOrdinal(rs.getInt("bundle_origin"))) : Optional.empty();
        }
    }

    @NonNull
    public Optional<BundleSummaryRecord> selectBundleSummaryRecord(@NonNull String repositoryKey,
                                                                   @NonNull String bundleName,
                                                                   @NonNull String bundleVersion,
                                                                   @NonNull BundleOrigin origin) throws SQLException {
        // These are filled inside the try and used after it, so the result set is closed before
        // the artifact statistics query runs.
        BundleRecord bundleRecord;
        String currentStage;
        long currentPromotionCreated;
        PromotionAuthorizationType authorizationType;
        // Parameters follow placeholder order: the two status lists for the join, then repository,
        // name, version and origin ordinal. The origin must match too, so a version stored under
        // another origin gives an empty result.
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT A.*, CP.promotion_environment, CP.promotion_created, CP.promotion_authorization_type
                        FROM release_bundle A
                        """ + CURRENT_PROMOTION_JOIN + """
                        WHERE A.bundle_repository = ? AND A.bundle_name = ? AND A.bundle_version = ?
                          AND A.bundle_origin = ?
                        """,
                CURRENT_STAGE_STATUSES, CURRENT_STAGE_STATUSES,
                repositoryKey, bundleName, bundleVersion, origin.ordinal())) {
            if (!rs.next()) {
                return Optional.empty();
            }
            bundleRecord = mapBundleRecord(rs);
            // With no current-stage promotion the CP columns are NULL: getString yields null and
            // getLong and getInt yield 0. In that case currentPromotionCreated is 0 and
            // authorizationType is whatever byOrdinal(0) returns.
            currentStage = rs.getString("promotion_environment");
            currentPromotionCreated = rs.getLong("promotion_created");
            authorizationType = PromotionAuthorizationType.byOrdinal(rs.getInt("promotion_authorization_type"));
        }
        // The count and total size of the bundle's artifacts come from a second query keyed by the
        // id just read.
        BundleArtifactStats stats = artifactRecordDao.selectBundleArtifactStats(bundleRecord.getBundleId());
        return Optional.of(BundleSummaryRecord.builder()
                .bundleRecord(bundleRecord)
                .authorizationType(authorizationType)
                .currentStage(currentStage)
                .currentPromotionCreated(currentPromotionCreated)
                .totalArtifactCount(stats.count())
                .totalSize(stats.totalSize())
                .build());
    }

    /**
     * Bundles that contain an artifact by its path (repository key first) and/or its sha256, latest first
     */
    @NonNull
    public List<BundleByArtifactRecord> selectBundleRecordsByArtifact(@NonNull BundlesByArtifactContext ctx)
            throws SQLException {
        // The parameters start with the two status lists for the join; the artifact parameters are
        // appended after them in the order of their placeholders.
        List<Object> params = new LinkedList<>(List.of(CURRENT_STAGE_STATUSES, CURRENT_STAGE_STATUSES));
        StringJoiner itemConditions = new StringJoiner(" AND ");
        // A path of /libs/org/a.jar loses its leading slash and splits at its first slash into
        // repository libs and path org/a.jar. A path with no slash becomes the repository, with an
        // empty path.
        if (StringUtils.isNotBlank(ctx.getArtifactPath())) {
            String artifactPath = StringUtils.removeStart(ctx.getArtifactPath(), "/");
            itemConditions.add("I.source_repository = ? AND I.repository_path = ?");
            params.add(StringUtils.substringBefore(artifactPath, "/"));
            params.add(StringUtils.substringAfter(artifactPath, "/"));
        }
        // When both path and sha256 are given they combine with AND. At least one of them must be
        // set, since they are the only conditions of the item subquery.
        if (StringUtils.isNotBlank(ctx.getSha256())) {
            itemConditions.add("I.binary_sha256 = ?");
            params.add(ctx.getSha256());
        }
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        // formatted applies only to the last text block, which holds both %s slots. The origin
        // condition carries its ordinals inline and adds no parameters, and the builder orders the
        // rows newest first and pages them by the context's offset and limit.
        String query = queryBuilder.build("""
                        SELECT A.*, CP.promotion_environment, CP.promotion_authorization_type
                        FROM release_bundle A
                        """ + CURRENT_PROMOTION_JOIN + """
                        WHERE A.bundle_id IN (SELECT I.bundle_id FROM release_bundle_item I WHERE %s)
                          AND %s
                        """.formatted(itemConditions, getBundleOriginCondition()),
                "bundle_created desc",
                BundleDaoUtils.asLong(ctx.getOffset()),
                BundleDaoUtils.asLong(ctx.getLimit()));

        List<BundleByArtifactRecord> records = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(query, params.toArray())) {
            while (rs.next()) {
                // currentStage is null for a bundle without a current-stage promotion, and draft
                // is true only when the stored value is 1.
                records.add(BundleByArtifactRecord.builder()
                        .repoKey(rs.getString("bundle_repository"))
                        .bundleName(rs.getString("bundle_name"))
                        .bundleVersion(rs.getString("bundle_version"))
                        .status(EventStatus.byOrdinal(rs.getInt("bundle_status")))
                        .createdBy(rs.getString("bundle_created_by"))
                        .createdAt(rs.getLong("bundle_created"))
                        .origin(BundleOrigin.byOrdinal(rs.getInt("bundle_origin")))
                        .tag(rs.getString("bundle_tag"))
                        .draft(rs.getInt("bundle_draft") == 1)
                        .currentStage(rs.getString("promotion_environment"))
                        .authorizationType(PromotionAuthorizationType.byOrdinal(rs.getInt("promotion_authorization_type")))
                        .build());
            }
            return records;
        }
    }

    /**
     * The latest completed, non-draft version of each of the given bundle names in the context's repository
     */
    @NonNull
    public List<LatestReleasedBundleVersion> selectLatestReleasedBundleVersions(
            @NonNull BundleLatestReleasedVersionsContext ctx,
            @NonNull List<String> bundleNames) throws SQLException {
        // Parameters are the repository, the name list for the # placeholder, then COMPLETED for
        // the outer row and COMPLETED again for the correlated subquery.
        List<LatestReleasedBundleVersion> versions = new LinkedList<>();
        // The subquery finds the newest completed, non-draft creation time for each repository and
        // name, and the outer query keeps the version with that time. For versions 1.0 at t=100
        // and 1.1 at t=200 it returns 1.1. Rows come sorted by name.
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT A.bundle_repository, A.bundle_name, A.bundle_version
                        FROM release_bundle A
                        WHERE A.bundle_repository = ? AND A.bundle_name IN (#)
                          AND A.bundle_status = ? AND A.bundle_draft = 0
                          AND A.bundle_created = (
                              SELECT MAX(B.bundle_created)
                              FROM release_bundle B
                              WHERE B.bundle_repository = A.bundle_repository AND B.bundle_name = A.bundle_name
                                AND B.bundle_status = ? AND B.bundle_draft = 0
                          )
                        ORDER BY A.bundle_name
                        """,
                ctx.getRepositoryKey(), bundleNames, EventStatus.COMPLETED.ordinal(), EventStatus.COMPLETED.ordinal())) {
            while (rs.next()) {
                versions.add(LatestReleasedBundleVersion.builder()
                        .repositoryKey(rs.getString("bundle_repository"))
                        .bundleName(rs.getString("bundle_name"))
                        .bundleVersion(rs.getString("bundle_version"))
                        .build());
            }
            return versions;
        }
    }

    @NonNull
    public List<BundleRecordExtended> selectBundleRecordsExtended(@NonNull BundleVersionsGetContext ctx,
                                                                  @NonNull String releaseStage) throws SQLException {
        // The status lists go first for the join, and the WHERE parameters are appended after them
        // by the helper.
        List<Object> params = new LinkedList<>(List.of(CURRENT_STAGE_STATUSES, CURRENT_STAGE_STATUSES));
        String conditions = buildBundleVersionsWhereClause(ctx, releaseStage, params);
        // Order-by enum constants are lower-cased into column names, so each constant must match a
        // release_bundle column. For example, a constant BUNDLE_CREATED with ascending order gives
        // bundle_created asc.
        String orderBy = ctx.getOrderBy().name().toLowerCase() + (ctx.isOrderAsc() ? " asc" : " desc");
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        String query = queryBuilder.build("""
                        SELECT A.*, CP.promotion_environment, CP.promotion_created, CP.promotion_authorization_type
                        FROM release_bundle A
                        """ + CURRENT_PROMOTION_JOIN + conditions,
                orderBy,
                BundleDaoUtils.asLong(ctx.getOffset()),
                BundleDaoUtils.asLong(ctx.getLimit()));

        List<BundleRecordExtended> records = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(query, params.toArray())) {
            while (rs.next()) {
                // Each row carries the version plus its current stage, that stage's creation time
                // and its authorization type. When there is no current promotion, these take the
                // null and 0 values of the left join.
                records.add(BundleRecordExtended.builder()
                        .bundleRecord(mapBundleRecord(rs))
                        .currentEnvironment(rs.getString("promotion_environment"))
                        .currentPromotionCreated(rs.getLong("promotion_created"))
                        .promotionAuthorizationType(
                                PromotionAuthorizationType.byOrdinal(rs.getInt("promotion_authorization_type")))
                        .build());
            }
            return records;
        }
    }

    /**
     * Uses the same join and WHERE helper as selectBundleRecordsExtended, so the count agrees with
     * the unpaged list. The join is needed because the release-status filters test CP columns.
     */
    public int selectBundleVersionsCount(@NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage)
            throws SQLException {
        List<Object> params = new LinkedList<>(List.of(CURRENT_STAGE_STATUSES, CURRENT_STAGE_STATUSES));
        String conditions = buildBundleVersionsWhereClause(ctx, releaseStage, params);
        return bridgeToArtifactory.getJdbcHelper().executeSelectCount("""
                        SELECT COUNT(*) FROM release_bundle A
                        """ + CURRENT_PROMOTION_JOIN + conditions,
                params.toArray());
    }

    /**
     * Where clause of the versions of one bundle (A) with its current promotion (CP): either filterBy (a prefix
     * of the version or creator), or a tag and a release status (computed as BundleReleaseStatusUtils does)
     */
    @NonNull
    private String buildBundleVersionsWhereClause(@NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage,
                                                  @NonNull List<Object> params) {
        // The prefix makes the clause start with WHERE, and repository and name are always added,
        // so the clause is never empty. Every parameter added here lands after whatever the caller
        // already put in params.
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add("A.bundle_repository = ?");
        conditions.add("A.bundle_name = ?");
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());

        // Each filter that is set adds its own condition, so filterBy, tag and release status
        // combine with AND. filterBy matches as a prefix of the version or the creator: 1.2
        // becomes 1.2% and matches 1.2.0 or 1.20.
        if (StringUtils.isNotBlank(ctx.getFilterBy())) {
            conditions.add("(A.bundle_version LIKE ? OR A.bundle_created_by LIKE ?)");
            String pattern = ctx.getFilterBy() + "%";
            params.add(pattern);
            params.add(pattern);
        }
        if (StringUtils.isNotBlank(ctx.getTag())) {
            conditions.add("A.bundle_tag = ?");
            params.add(ctx.getTag());
        }
        if (StringUtils.isNotBlank(ctx.getReleaseStatus())) {
            // The status string is upper-cased into a ReleaseStatus, so pre_release maps to
            // PRE_RELEASE. An unknown value makes valueOf throw IllegalArgumentException.
            ReleaseStatus releaseStatus = ReleaseStatus.valueOf(ctx.getReleaseStatus().toUpperCase());
            // A pre-release has no current-stage promotion, or one whose environment differs from
            // releaseStage when case is ignored.
            if (releaseStatus == ReleaseStatus.PRE_RELEASE) {
                conditions.add("(CP.promotion_environment IS NULL OR LOWER(CP.promotion_environment) <> LOWER(?))");
                params.add(releaseStage);
            } else {
                // For any other status the current stage must equal releaseStage, ignoring case. A
                // trusted release also needs the AppTrust-authorized promotion type, and every
                // other status needs a different type. The two parameters follow the order of the
                // two conditions.
                conditions.add("LOWER(CP.promotion_environment) = LOWER(?)");
                conditions.add(releaseStatus == ReleaseStatus.TRUSTED_RELEASE
                        ? "CP.promotion_authorization_type = ?" : "CP.promotion_authorization_type <> ?");
                params.add(releaseStage);
                params.add(PromotionAuthorizationType.APP_TRUST_AUTHORIZED_PROMOTION.ordinal());
            }
        }
        return conditions.toString();
    }

    /**
     * orderBy is only lower-cased before it goes to the builder, and offset and limit page the
     * rows. There is no promotion join, so the parameters start empty.
     */
    @NonNull
    public List<BundleRecord> selectBundleVersions(@NonNull BundleStagesBoardGetContext ctx, @NonNull String orderBy,
                                                   @NonNull Long offset, @NonNull Long limit) throws SQLException {
        List<Object> params = new LinkedList<>();
        String conditions = buildStagesBoardWhereClause(ctx, params);
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        String query = queryBuilder.build("SELECT * FROM release_bundle " + conditions,
                orderBy.toLowerCase(), offset, limit);
        return selectBundleRecords(query, params.toArray());
    }

    /**
     * Versions of a bundle, filtered as the stages board filters them, each with its current stage promotion (CP) if
     * it has one; the latest versions first
     */
    @NonNull
    public List<BundlePromotionRecord> selectBundleRecordsWithCurrentPromotion(@NonNull BundleStagesBoardGetContext ctx)
            throws SQLException {
        // The status lists go first for the join, then the stages-board parameters. There is no
        // paging, so every matching version is returned, newest first.
        List<Object> params = new LinkedList<>(List.of(CURRENT_STAGE_STATUSES, CURRENT_STAGE_STATUSES));
        String conditions = buildStagesBoardWhereClause(ctx, params);
        List<BundlePromotionRecord> records = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("SELECT A.*, CP.* FROM release_bundle A "
                + CURRENT_PROMOTION_JOIN + conditions + " ORDER BY A.bundle_created DESC", params.toArray())) {
            while (rs.next()) {
                // promotion_id is NULL only when the left join found no current-stage promotion;
                // otherwise the same row is also read as a promotion record.
                PromotionRecord promotion = rs.getObject("promotion_id") == null
                        ? null : BundlePromotionRecordDao.mapPromotionRecord(rs);
                records.add(BundlePromotionRecord.builder().bundle(mapBundleRecord(rs)).promotion(promotion).build());
            }
        }
        return records;
    }

    /**
     * Counts without the promotion join, because the stages-board filters test only release_bundle
     * columns; the lists and counts share buildStagesBoardWhereClause.
     */
    public int selectBundleVersionsCount(@NonNull BundleStagesBoardGetContext ctx) throws SQLException {
        List<Object> params = new LinkedList<>();
        String conditions = buildStagesBoardWhereClause(ctx, params);
        return bridgeToArtifactory.getJdbcHelper().executeSelectCount(
                "SELECT COUNT(*) FROM release_bundle " + conditions, params.toArray());
    }

    @NonNull
    private String buildStagesBoardWhereClause(@NonNull BundleStagesBoardGetContext ctx, @NonNull List<Object> params) {
        // Columns are left unqualified so the same clause fits both the plain table and the
        // aliased join.
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add("bundle_repository = ?");
        conditions.add("bundle_name = ?");
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());

        // The search term matches anywhere in the version, so rc becomes %rc%. isNotEmpty is used
        // here, so a term made only of spaces still filters.
        if (StringUtils.isNotEmpty(ctx.getSearchTerm())) {
            conditions.add("bundle_version LIKE ?");
            params.add("%" + ctx.getSearchTerm() + "%");
        }
        // Both date bounds are inclusive through >= and <=. The start date is converted with false
        // and the end date with true.
        if (StringUtils.isNotBlank(ctx.getStartDate())) {
            conditions.add("bundle_created >= ?");
            params.add(BundleDateTimeUtils.dateToEpochMillis(ctx.getStartDate(), false));
        }
        if (StringUtils.isNotBlank(ctx.getEndDate())) {
            conditions.add("bundle_created <= ?");
            params.add(BundleDateTimeUtils.dateToEpochMillis(ctx.getEndDate(), true));
        }
        // Leaves out versions whose creator equals BundleAuthUtils.USERNAME_SYSTEM.
        if (ctx.isExcludeSystemGenerated()) {
            conditions.add("bundle_created_by <> ?");
            params.add(BundleAuthUtils.USERNAME_SYSTEM);
        }
        return conditions.toString();
    }

    /**
     * Names of the bundles with a completed or draft version, with the draft flag set if all of them are drafts
     */
    @NonNull
    public List<BundleId> getBundleIds() throws SQLException {
        // Versions with status COMPLETED, DRAFT or UPDATING qualify. MIN(bundle_draft) is 1 only
        // when every qualifying version of a name is a draft: draft flags 1 and 0 give 0, so that
        // name is reported as not a draft.
        return selectBundleIds("""
                        SELECT bundle_repository, bundle_name, MIN(bundle_draft) AS bundle_draft
                        FROM release_bundle
                        WHERE bundle_status IN (?, ?, ?) AND %s
                        GROUP BY bundle_repository, bundle_name
                        ORDER BY bundle_repository, bundle_name
                        """.formatted(getBundleOriginCondition()),
                EventStatus.COMPLETED.ordinal(), EventStatus.DRAFT.ordinal(), EventStatus.UPDATING.ordinal());
    }

    /**
     * Names of the bundles in the given repositories (all repositories if none is given), paged
     */
    @NonNull
    public List<BundleId> getBundleIdsOfAllStatuses(@NonNull List<String> repositoryKeys, long offset, long limit)
            throws SQLException {
        // The origin condition always comes first and has no parameters. An empty key list adds no
        // repository filter, so every repository is listed.
        List<Object> params = new LinkedList<>();
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add(getBundleOriginCondition());
        if (!repositoryKeys.isEmpty()) {
            conditions.add("bundle_repository IN (#)");
            params.add(repositoryKeys);
        }
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        // The GROUP BY text block begins with a space so it does not run into the last joined
        // condition. Names are ordered by repository and then by name for paging.
        return selectBundleIds(queryBuilder.build("""
                        SELECT bundle_repository, bundle_name, MIN(bundle_draft) AS bundle_draft
                        FROM release_bundle
                        """ + conditions + """
                         GROUP BY bundle_repository, bundle_name
                        """,
                "bundle_repository, bundle_name", offset, limit), params.toArray());
    }

    @NonNull
    private List<BundleId> selectBundleIds(@NonNull String query, Object... params) throws SQLException {
        List<BundleId> bundleIds = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(query, params)) {
            while (rs.next()) {
                // bundle_draft here is the MIN over the grouped versions, so true means every
                // grouped version is a draft.
                bundleIds.add(BundleId.builder()
                        .repositoryKey(rs.getString("bundle_repository"))
                        .releaseBundleName(rs.getString("bundle_name"))
                        .draft(rs.getInt("bundle_draft") == 1)
                        .build());
            }
            return bundleIds;
        }
    }

    /**
     * Returns distinct names across every status and origin, sorted; repositoryKeys fill the #
     * placeholder.
     */
    @NonNull
    public List<String> getBundleNames(@NonNull List<String> repositoryKeys) throws SQLException {
        List<String> names = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT DISTINCT bundle_name FROM release_bundle
                        WHERE bundle_repository IN (#)
                        ORDER BY bundle_name
                        """,
                repositoryKeys)) {
            while (rs.next()) {
                names.add(rs.getString("bundle_name"));
            }
            return names;
        }
    }

    /**
     * The latest version of each bundle (by creation) with the number of its versions, latest first, in the given
     * repositories, or in the context's repository if none is given
     */
    @NonNull
    public Map<BundleRecord, Integer> selectBundleRecordsGrouped(@NonNull BundleGroupsGetContext ctx,
                                                                 @NonNull Set<String> repositoryKeys,
                                                                 long limit) throws SQLException {
        // An empty key set falls back to the context's repository; otherwise the set fills the #
        // placeholder.
        List<Object> params = new LinkedList<>();
        String repositoryCondition;
        if (repositoryKeys.isEmpty()) {
            repositoryCondition = "bundle_repository = ?";
            params.add(ctx.getRepositoryKey());
        } else {
            repositoryCondition = "bundle_repository IN (#)";
            params.add(repositoryKeys);
        }
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        // The derived table G gives the newest creation time and the version count for each
        // repository and name with the requested origins. Joining back on that time picks the
        // newest version row. Results are ordered newest first, with no offset.
        String query = queryBuilder.build("""
                        SELECT A.*, G.versions_count
                        FROM release_bundle A
                        INNER JOIN (
                            SELECT bundle_repository, bundle_name, MAX(bundle_created) AS max_created,
                                   COUNT(*) AS versions_count
                            FROM release_bundle
                            WHERE %s AND %s
                            GROUP BY bundle_repository, bundle_name
                        ) G ON A.bundle_repository = G.bundle_repository AND A.bundle_name = G.bundle_name
                           AND A.bundle_created = G.max_created
                        """.formatted(repositoryCondition, getBundleOriginCondition()),
                "bundle_created desc", null, limit);

        Map<BundleRecord, Integer> groups = new LinkedHashMap<>();
        // Duplicates are detected by a repository/name string rather than by the BundleRecord
        // itself, and the LinkedHashMap keeps the query's newest-first order. The limit counts
        // joined rows, before this pruning.
        Set<String> groupKeys = new HashSet<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(query, params.toArray())) {
            while (rs.next()) {
                BundleRecord record = mapBundleRecord(rs);
                // two versions created in the same millisecond stand once for their bundle
                if (groupKeys.add(record.getBundleRepo() + "/" + record.getBundleName())) {
                    // versions_count counts every version of the name that passed the repository
                    // and origin filters.
                    groups.put(record, rs.getInt("versions_count"));
                }
            }
            return groups;
        }
    }

    /**
     * Versions of a bundle created before the request's time, with the environments they were promoted to (by
     * promotions in the requested statuses, COMPLETED if none), except those promoted to an excluded environment
     */
    @NonNull
    public List<BundleVersionRetentionRecord> selectBundleRecordsRetentionWithPromotions(
            @NonNull BundleRetentionGetContext ctx,
            @NonNull BundleRetentionGetRequest req) throws SQLException {
        // Runs two queries: the paged versions first, then the environments those versions were
        // promoted to.
        List<Object> params = new LinkedList<>();
        String conditions = buildRetentionWhereClause(ctx, req, params);
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        String query = queryBuilder.build("SELECT A.* FROM release_bundle A " + conditions,
                ctx.getOrderBy().name().toLowerCase() + ctx.getOrderDir().toLowerCase(),
                BundleDaoUtils.asLong(ctx.getOffset()),
                BundleDaoUtils.asLong(ctx.getLimit()));
        List<BundleRecord> bundles = selectBundleRecords(query, params.toArray());
        // Returning early keeps the promotion query from running with an empty id list.
        if (bundles.isEmpty()) {
            return List.of();
        }

        // Every id gets an empty list up front, so versions that were never promoted report an
        // empty list and the loop's get finds a list for each returned id.
        Map<Long, List<String>> promotedEnvironments = new LinkedHashMap<>();
        bundles.forEach(bundle -> promotedEnvironments.put(bundle.getBundleId(), new LinkedList<>()));
        // Selects environment promotions with the retention statuses. DISTINCT gives one row per
        // bundle and environment, sorted by environment, so promotions to QA, QA and PROD give
        // [PROD, QA].
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                        SELECT DISTINCT promotion_bundle_id, promotion_environment
                        FROM release_bundle_promotion
                        WHERE promotion_bundle_id IN (#) AND promotion_type = ? AND promotion_status IN (#)
                        ORDER BY promotion_environment
                        """,
                promotedEnvironments.keySet(), PromotionType.ENVIRONMENT.ordinal(), getRetentionPromotionStatuses(req))) {
            while (rs.next()) {
                promotedEnvironments.get(rs.getLong("promotion_bundle_id")).add(rs.getString("promotion_environment"));
            }
        }
        // The output keeps the order of the paged version query, and created is the creation time
        // formatted as an ISO date-time.
        return bundles.stream()
                .map(bundle -> BundleVersionRetentionRecord.builder()
                        .releaseBundleVersion(bundle.getBundleVersion())
                        .created(BundleDateTimeUtils.formatIsoDateTime(bundle.getCreatedAt()))
                        .promotedEnvironments(promotedEnvironments.get(bundle.getBundleId()))
                        .build())
                .toList();
    }

    /**
     * Shares the WHERE helper with the list, so the count matches the list's unpaged rows.
     */
    public int selectBundleRecordsRetentionCount(@NonNull BundleRetentionGetContext ctx,
                                                 @NonNull BundleRetentionGetRequest req) throws SQLException {
        List<Object> params = new LinkedList<>();
        String conditions = buildRetentionWhereClause(ctx, req, params);
        return bridgeToArtifactory.getJdbcHelper().executeSelectCount(
                "SELECT COUNT(*) FROM release_bundle A " + conditions, params.toArray());
    }

    @NonNull
    private String buildRetentionWhereClause(@NonNull BundleRetentionGetContext ctx,
                                             @NonNull BundleRetentionGetRequest req,
                                             @NonNull List<Object> params) {
        // Repository, name and a creation time strictly before createdBefore are always required.
        StringJoiner conditions = new StringJoiner(" AND ", "WHERE ", "");
        conditions.add("A.bundle_repository = ?");
        conditions.add("A.bundle_name = ?");
        conditions.add("A.bundle_created < ?");
        params.add(ctx.getRepositoryKey());
        params.add(ctx.getReleaseBundleName());
        params.add(req.getCreatedBefore());

        // A null or empty exclusion list adds nothing. Otherwise a version is dropped when any
        // environment promotion in the retention statuses reached one of the listed environments,
        // compared as given without case folding. The three parameters follow the placeholder
        // order.
        if (req.getExcludePromotedEnvironments() != null && !req.getExcludePromotedEnvironments().isEmpty()) {
            conditions.add("""
                    NOT EXISTS (
                        SELECT 1 FROM release_bundle_promotion P
                        WHERE P.promotion_bundle_id = A.bundle_id AND P.promotion_type = ?
                          AND P.promotion_status IN (#) AND P.promotion_environment IN (#)
                    )""");
            params.add(PromotionType.ENVIRONMENT.ordinal());
            params.add(getRetentionPromotionStatuses(req));
            params.add(req.getExcludePromotedEnvironments());
        }
        return conditions.toString();
    }

    @NonNull
    private static List<Integer> getRetentionPromotionStatuses(@NonNull BundleRetentionGetRequest req) {
        // When no statuses are requested, COMPLETED alone is used. This one list drives both the
        // exclusion filter and the reported environments.
        List<Integer> statuses = req.getPromotionStatusOrdinals();
        return statuses.isEmpty() ? List.of(EventStatus.COMPLETED.ordinal()) : statuses;
    }

    @NonNull
    public Optional<String> selectBundleVersionLatest(@NonNull String repositoryKey, @NonNull String bundleName)
            throws SQLException {
        // Finds the newest completed version by creation time, using offset 0 and limit 1. Draft
        // versions are not filtered out here.
        BaseQueryBuilder queryBuilder = queryFactory.createSqlBuilder();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(queryBuilder.build("""
                                SELECT bundle_version FROM release_bundle
                                WHERE bundle_repository = ? AND bundle_name = ? AND bundle_status = ?
                                """,
                        "bundle_created desc", 0L, 1L),
                repositoryKey, bundleName, EventStatus.COMPLETED.ordinal())) {
            return rs.next() ? Optional.of(rs.getString("bundle_version")) : Optional.empty();
        }
    }

    /**
     * Counts versions of every status and origin in the repository.
     */
    public int selectBundleVersionsCountByRepo(@NonNull String repositoryKey) throws SQLException {
        return bridgeToArtifactory.getJdbcHelper().executeSelectCount(
                "SELECT COUNT(*) FROM release_bundle WHERE bundle_repository = ?", repositoryKey);
    }

    @NonNull
    public Map<EventStatus, Integer> selectBundleCountGroupedByStatus() throws SQLException {
        // The EnumMap iterates in ordinal order, and statuses with no rows are absent rather than
        // zero.
        Map<EventStatus, Integer> bundleStatusCount = new EnumMap<>(EventStatus.class);
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect("""
                SELECT bundle_status, COUNT(*) AS count
                FROM release_bundle
                GROUP BY bundle_status
                """)) {
            while (rs.next()) {
                bundleStatusCount.put(EventStatus.byOrdinal(rs.getInt("bundle_status")), rs.getInt("count"));
            }
            return bundleStatusCount;
        }
    }

    /**
     * Shared by the full-row queries, including queries with ordering and paging already built in;
     * rows are mapped in query order.
     */
    @NonNull
    private List<BundleRecord> selectBundleRecords(@NonNull String query, Object... params) throws SQLException {
        List<BundleRecord> records = new LinkedList<>();
        try (ResultSet rs = bridgeToArtifactory.getJdbcHelper().executeSelect(query, params)) {
            while (rs.next()) {
                records.add(mapBundleRecord(rs));
            }
            return records;
        }
    }

    /**
     * Condition on release_bundle that keeps the bundles of the current request's kind: Release Bundles (created or
     * received) or application versions (created or received)
     */
    @NonNull
    public static String getBundleOriginCondition() {
        // The origin is read from ApplicationContextUtils on each call, so the result follows the
        // context at that moment. The ordinals are written into the SQL as numbers rather than
        // bound, so callers add no parameter for them. For a non-AppTrust origin the result is
        // bundle_origin IN with the ordinals of RLM and RECEIVED.
        boolean apptrust = ApplicationContextUtils.getBundleOrigin().isApptrust();
        BundleOrigin created = apptrust ? BundleOrigin.APPTRUST : BundleOrigin.RLM;
        BundleOrigin received = apptrust ? BundleOrigin.APPTRUST_RECEIVED : BundleOrigin.RECEIVED;
        return "bundle_origin IN (%d, %d)".formatted(created.ordinal(), received.ordinal());
    }

    /**
     * Columns are read by label, so this works on SELECT * rows and on A.* rows that carry extra
     * joined columns, but every bundle column listed below must be present. draft is true only
     * when the stored value is 1.
     */
    @NonNull
    public static BundleRecord mapBundleRecord(@NonNull ResultSet rs) throws SQLException {
        return BundleRecord.builder()
                .bundleId(rs.getLong("bundle_id"))
                .bundleRepo(rs.getString("bundle_repository"))
                .bundleName(rs.getString("bundle_name"))
                .bundleVersion(rs.getString("bundle_version"))
                .serviceId(rs.getString("bundle_service_id"))
                .signingKeyName(rs.getString("bundle_signing_key_name"))
                .status(EventStatus.byOrdinal(rs.getInt("bundle_status")))
                .createdBy(rs.getString("bundle_created_by"))
                .createdAt(rs.getLong("bundle_created"))
                .schema(BundleSchema.byOrdinal(rs.getInt("bundle_schema")))
                .origin(BundleOrigin.byOrdinal(rs.getInt("bundle_origin")))
                .sourcesJson(rs.getString("bundle_sources"))
                .tag(rs.getString("bundle_tag"))
                .xraySha256(rs.getString("bundle_xray_sha256"))
                .xrayTriggeringStatus(BundleXrayTriggeringStatus.byOrdinal(rs.getInt("xray_triggering_status")))
                .draft(rs.getInt("bundle_draft") == 1)
                .build();
    }
}
