/*
 * Turns a bundle manifest into stored artifact rows and reads those rows back in several shapes,
 * such as pages, package groups, releasable items, counts and source-ID maps. Every DAO call is
 * passed through interceptSqlException together with a message format and the arguments that
 * identify what was being done, usually the bundle's repository, name and version. Writing goes
 * from deleteAndRecreateBundleArtifactRecords or createBundleArtifactRecords to one artifact
 * insert per manifest subject, followed by source-link inserts that need the ID that insert
 * returned. The only instance state is the DAO, so consistency between calls rests on the
 * database.
 */
package com.jalrenor.bh.service.dao;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.dao.BundleArtifactRecordDao;
import com.jalrenor.bh.dao.record.BundlePackageGroupRecord;
import com.jalrenor.bh.dao.record.BundlePackagesSummaryRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.bundle.BundleArtifactsPage;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.util.BundleJsonUtils;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;
import static com.jalrenor.bh.util.BundlePathUtils.clearBundleItemPath;
import static com.jalrenor.bh.util.BundlePathUtils.splitNameFromPath;
import static com.jalrenor.bh.util.BundlePathUtils.splitPathFromName;

/**
 * Lombok generates a constructor whose single argument is the DAO, plus a static logger.
 */
@Slf4j
@AllArgsConstructor
public class BundleArtifactRecordService {

    /**
     * Every public method uses this DAO for all of its database work.
     */
    private final BundleArtifactRecordDao bundleArtifactRecordDao;

    /**
     * Deleting comes first so the recreated rows do not sit beside the old ones for the same
     * bundle. No transaction is opened here, so any atomicity across both steps has to come from
     * the caller.
     */
    public void deleteAndRecreateBundleArtifactRecords(@NonNull Long bundleId, @NonNull BundleManifest bundleManifest) {
        // The failure message receives only the bundle ID, because no BundleRecord is available at
        // this point.
        interceptSqlException(
                () -> bundleArtifactRecordDao.deleteArtifactRecordsByBundleId(bundleId),
                "Failed to delete artifact records for bundle: %s",
                bundleId);

        // Recreate the artifact records from the manifest
        createBundleArtifactRecords(bundleId, bundleManifest);
    }

    /**
     * A manifest with no subjects inserts nothing. Subjects are processed in manifest order, and
     * an exception on one subject stops the loop, so the subjects before it stay inserted.
     */
    public void createBundleArtifactRecords(@NonNull Long bundleId, @NonNull BundleManifest manifest) {
        for (ResourceDescriptor resourceDescriptor : manifest.getStatement().getSubjects()) {
            // Path and name are both split from the same cleaned URI, so together they describe
            // one location.
            String pathAndName = clearBundleItemPath(resourceDescriptor.getUri());
            String path = splitPathFromName(pathAndName);
            String name = splitNameFromPath(pathAndName);
            // The Lombok @NonNull parameters of createBundleArtifactRecord throw
            // NullPointerException before any insert if the digest, size, source repository key or
            // package type is null.
            String sha256 = resourceDescriptor.getDigest().getSha256();
            ResourceAnnotations annotations = resourceDescriptor.getAnnotations();
            // The returned ID is unboxed into a primitive long and then used as the foreign key
            // for the source rows below.
            long id = createBundleArtifactRecord(bundleId, path, name, sha256, annotations.getSize(),
                    annotations.getSourceRepoKey(), annotations.getPackageType(),
                    annotations.getName(), annotations.getVersion(), annotations.getProperties(), annotations.getArtifactRole());
            // Source records can only be written after the artifact insert has produced its ID.
            // Each element of the source-ID collection, duplicates included, leads to its own
            // insert call.
            annotations.getSourceIds().forEach(sourceId -> createBundleArtifactSourceRecord(id, sourceId));
        }
    }

    /**
     * Creates a bundle artifact record based on provided values.
     *
     * @throws BundleException - if failed to create a record.
     */
    private long createBundleArtifactRecord(
            @NonNull Long bundleId,
            @NonNull String path,
            @NonNull String name,
            @NonNull String binarySha256,
            @NonNull Long binarySize,
            @NonNull String sourceRepository,
            @NonNull String packageType,
            @Nullable String packageName,
            @Nullable String packageVersion,
            @Nullable List<BundleArtifactProperty> properties,
            @Nullable PackageArtifactRole artifactRole) throws BundleException {
        // A null property list stays null instead of becoming JSON, so the column can tell missing
        // properties apart from an empty list, which is still serialized.
        String rawProperties = Objects.nonNull(properties) ? BundleJsonUtils.writeJsonSnakeCase(properties) : null;
        // The inserted row's ID comes from the DAO and is returned to createBundleArtifactRecords.
        // The failure message shows path/name and the digest.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.insertBundleArtifactRecord(bundleId, path, name, binarySha256, binarySize, sourceRepository, packageType, packageName, packageVersion, rawProperties, artifactRole),
                "Failed to create an artifact record: %s/%s, sha256: %s",
                path, name, binarySha256);
    }

    /**
     * Creates an artifact source record.
     *
     * @throws BundleException - if failed to insert a record.
     */
    private void createBundleArtifactSourceRecord(@NonNull Long bundleArtifactId, @NonNull Integer sourceId) throws BundleException {
        // This message carries no format arguments, so a failure does not say which artifact or
        // source was involved.
        interceptSqlException(
                () -> bundleArtifactRecordDao.insertBundleArtifactSourceRecord(bundleArtifactId, sourceId),
                "Failed to create an artifact source record");
    }

    /**
     * @return a {@link BundleArtifactsPage} object containing the paged artifact records of the bundle.
     * @throws BundleException - if failed to return a record.
     */
    @NonNull
    public BundleArtifactsPage getBundleArtifactRecords(@NonNull BundleRecord record, @Nullable Integer offset, @Nullable Integer limit) throws BundleException {
        // Offset and limit may be null and are passed to the DAO unchanged, so how a missing page
        // bound is handled is decided there.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectBundleArtifactRecords(record.getBundleId(), offset, limit),
                "Failed to retrieve artifact records, repository: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }

    /**
     * Fetches a paginated list of releasable records of the bundle, filtered by the provided criteria map
     * and ordered by the given order.
     */
    @NonNull
    public List<ReleasableRecord> getReleasableRecords(
            @NonNull BundleRecord record,
            @NonNull Map<BundleDetailsFilterOption, Set<String>> filterBy,
            @NonNull String orderBy,
            @Nullable Integer offset,
            @Nullable Integer limit) {
        // The filter map and the orderBy string go to the DAO unchanged. This method does not
        // check the keys of filterBy or the value of orderBy.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectReleasableRecords(record, filterBy, orderBy, offset, limit),
                "Failed to retrieve base releasable records, repo: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }

    /**
     * This takes the same filter map shape as getReleasableRecords, so passing the same map gives
     * a total that matches the pages fetched with it.
     */
    public int getReleasableCount(@NonNull BundleRecord bundle,
                                  @NonNull Map<BundleDetailsFilterOption, Set<String>> filterBy) {
        return interceptSqlException(
                () -> bundleArtifactRecordDao.countReleasableRecords(bundle, filterBy),
                "Failed to retrieve releasable count, repo: %s, name: %s, version: %s",
                bundle.getBundleRepo(), bundle.getBundleName(), bundle.getBundleVersion());
    }

    /**
     * The whole BundleRecord goes to the DAO together with the releasable IDs, which select the
     * packages whose artifacts are returned.
     */
    @NonNull
    public List<BundleArtifact> getArtifactRecordsByPackages(@NonNull BundleRecord bundle,
                                                             @NonNull List<Long> releasableIds) {
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectArtifactRecordsByPackages(bundle, releasableIds),
                "Failed to retrieve artifact records by packages, repo: %s, name: %s, version: %s",
                bundle.getBundleRepo(), bundle.getBundleName(), bundle.getBundleVersion());
    }

    /**
     * Get the releasable package types of the specified bundle.
     *
     * @param bundle package records which belong to the specified bundle.
     * @return releasable package types.
     */
    @NonNull
    public List<String> getReleasablePackageTypes(@NonNull BundleRecord bundle) {
        // The DAO receives the full BundleRecord, and the same repository/name/version triple
        // names the bundle in the failure message.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectReleasablePackageTypes(bundle),
                "Failed to retrieve releasable package types, repo: %s, name: %s, version: %s",
                bundle.getBundleRepo(), bundle.getBundleName(), bundle.getBundleVersion());
    }

    /**
     * The bundle is used only for the failure message, since the DAO query receives just the
     * releasable IDs. The result maps each key to a set of source IDs.
     */
    @NonNull
    public Map<Long, Set<Long>> getSourceIds(@NonNull BundleRecord bundle, @NonNull List<Long> releasableIds) {
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectSourceIds(releasableIds),
                "Failed to retrieve source IDs, repo: %s, name: %s, version: %s",
                bundle.getBundleRepo(), bundle.getBundleName(), bundle.getBundleVersion());
    }

    /**
     * Returns a {@link List} object containing the paged package records of the bundle.
     *
     * @throws BundleException - if failed to return a record.
     */
    @NonNull
    public List<BundlePackageGroupRecord> getBundlePackageRecords(@NonNull BundleRecord record, @Nullable Integer offset, @Nullable Integer limit)
            throws BundleException {
        // Only the bundle ID reaches the DAO, and the rest of the record is used for the failure
        // message. Offset and limit are passed through unchanged.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectBundlePackageRecords(record.getBundleId(), offset, limit),
                "Failed to retrieve package records, repository: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }

    @NonNull
    public BundlePackagesSummaryRecord getBundlePackagesSummaryRecord(@NonNull BundleRecord record) throws BundleException {
        // This is a single summary record for the bundle's packages, with no paging parameters.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.getBundlePackagesSummaryRecord(record.getBundleId()),
                "Failed to retrieve packages summary record, repository: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }

    /**
     * Returns a {@link List} object containing the paged package version common artifact records
     * of the bundle for the package type of the context.
     *
     * @throws BundleException - if failed to return a record.
     */
    @NonNull
    public List<BundleArtifact> getBundlePackageVersionCommonArtifactRecords(@NonNull BundleRecord record, @NonNull BundlePackageGetContext ctx)
            throws BundleException {
        // The context supplies the package type, offset and limit. The package type is also added
        // to the failure message so the failing type can be told apart.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectBundlePackageVersionCommonArtifactRecords(record.getBundleId(), ctx.getPackageType(), ctx.getOffset(), ctx.getLimit()),
                "Failed to retrieve package version common artifact records, repository: %s, name: %s, version: %s, packageType: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion(), ctx.getPackageType());
    }

    /**
     * Returns a {@link BundleArtifactsPage} object containing the paged artifact records
     * of the bundle for the package type of the context.
     *
     * @throws BundleException - if failed to return a record.
     */
    @NonNull
    public BundleArtifactsPage getBundlePackageArtifactRecords(@NonNull BundleRecord record, @NonNull BundlePackageGetContext ctx)
            throws BundleException {
        // This uses the same context fields as the common-artifact query above, but the failure
        // message leaves out the package type.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectBundlePackageArtifactRecords(record.getBundleId(), ctx.getPackageType(), ctx.getOffset(), ctx.getLimit()),
                "Failed to retrieve artifact records, repository: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }

    /**
     * Returns a {@link List} object containing the paged generic artifact records of the bundle.
     *
     * @throws BundleException - if failed to return a record.
     */
    @NonNull
    public List<BundleArtifact> getBundleGenericArtifactsRecords(@NonNull BundleRecord record, @NonNull BundlePackageGetContext ctx)
            throws BundleException {
        // Only the context's offset and limit are used here, and its package type is ignored
        // because this query is not filtered by type.
        return interceptSqlException(
                () -> bundleArtifactRecordDao.selectGenericArtifacts(record.getBundleId(), ctx.getOffset(), ctx.getLimit()),
                "Failed to retrieve generic artifact records, repository: %s, name: %s, version: %s",
                record.getBundleRepo(), record.getBundleName(), record.getBundleVersion());
    }
}
