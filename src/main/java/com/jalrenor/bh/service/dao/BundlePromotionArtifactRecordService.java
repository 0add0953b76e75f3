package com.jalrenor.bh.service.dao;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;

/**
 * The class provides methods to create, retrieve and delete promotion artifact records.
 */
@Slf4j
@AllArgsConstructor
public class BundlePromotionArtifactRecordService {

    /**
     * Each method wraps one DAO call in interceptSqlException, so a failure is reported with the
     * promotion ID, path or digest in the message.
     */
    private final BundlePromotionArtifactRecordDao promotionArtifactRecordDao;

    /**
     * Creates a promotion artifact record based on provided values.
     *
     * @param promotionId      - the ID of the associated promotion
     * @param repositoryPath   - e.g. foo-bar-local/files/file.txt
     * @param binarySha256     - SHA256
     * @param packageType      - e.g. "generic"
     * @param packageName      - e.g. foo
     * @param packageVersion   - e.g. 1.0
     * @param artifactRole     - e.g. LEAD
     * @param originalRelPath  - original path to the artifact e.g. foo/files/file.txt
     * @param keepOnDelete     - if true, the artifact will be kept on delete
     * @param mutable          - whether the artifact is mutable
     * @throws BundleException - if failed to create a record.
     */
    public void createPromotionArtifactRecord(
            @NonNull Long promotionId,
            @NonNull String repositoryPath,
            @NonNull String binarySha256,
            @NonNull String packageType,
            @Nullable String packageName,
            @Nullable String packageVersion,
            @Nullable PackageArtifactRole artifactRole,
            @Nullable String originalRelPath,
            boolean keepOnDelete,
            boolean mutable) throws BundleException {
        // The message records only promotionId, repositoryPath, binarySha256 and keepOnDelete. The
        // package fields, artifactRole, originalRelPath and mutable are not included.
        interceptSqlException(
                () -> promotionArtifactRecordDao.insertPromotionArtifactRecord(promotionId, repositoryPath, binarySha256, packageType, packageName, packageVersion, artifactRole, originalRelPath, keepOnDelete, mutable),
                "Failed to create a promotion artifact record, promotionId: %d, repositoryPath: %s, binarySha256: %s, keepOnDelete: %s",
                promotionId, repositoryPath, binarySha256, keepOnDelete);
    }

    /**
     * Retrieves a list of promotion artifact records based on the provided criteria.
     *
     * @param repositoryPath - e.g. foo-bar-local/files/file.txt
     * @param binarySha256   - SHA256
     * @return - list of promotion artifact records
     * @throws BundleException - if failed to retrieve the records
     */
    @NonNull
    public List<PromotionArtifactRecord> getPromotionArtifactRecords(@NonNull String repositoryPath, @NonNull String binarySha256) throws BundleException {
        // This overload requires both the path and the digest; the overload below narrows by path
        // alone.
        return interceptSqlException(
                () -> promotionArtifactRecordDao.selectPromotionArtifactRecords(repositoryPath, binarySha256),
                "Failed to retrieve promotion artifact records, repositoryPath: %s, binarySha256: %s",
                repositoryPath, binarySha256);
    }

    /**
     * Retrieves a list of promotion artifact records based on the provided criteria.
     *
     * @param repositoryPath - e.g. foo-bar-local/files/file.txt
     * @return - list of promotion artifact records
     * @throws BundleException - if failed to retrieve the records
     */
    @NonNull
    public List<PromotionArtifactRecord> getPromotionArtifactRecords(@NonNull String repositoryPath) throws BundleException {
        // This is a String overload and sits beside a long overload, so the argument type alone
        // decides whether the lookup is by path or by promotion.
        return interceptSqlException(
                () -> promotionArtifactRecordDao.selectPromotionArtifactRecords(repositoryPath),
                "Failed to retrieve promotion artifact records, repositoryPath: %s",
                repositoryPath);
    }

    public @NonNull List<PromotionArtifactRecord> getPromotionArtifactRecords(long promotionId) throws BundleException {
        // The parameter is a primitive long, so passing a null Long fails on unboxing before the
        // DAO is called.
        return interceptSqlException(
                () -> promotionArtifactRecordDao.selectPromotionArtifactRecords(promotionId),
                "Failed to retrieve promotion artifact records for promotionId: %d", promotionId);
    }

    /**
     * Deletes promotion artifact records based on the provided promotion ID.
     *
     * @param promotionId - the ID of the promotion for which the artifact records should be deleted
     * @throws BundleException - if failed to delete the records
     */
    public void deletePromotionArtifactRecords(@NonNull Long promotionId) throws BundleException {
        // All artifact records of the promotion are removed in one call.
        interceptSqlException(
                () -> promotionArtifactRecordDao.deletePromotionArtifactRecords(promotionId),
                "Failed to delete promotion artifact records, promotionId: %d",
                promotionId);
    }

    /**
     * Retrieves lead artifacts for specified promotion.
     *
     * @param promotionId - the ID of the promotion
     * @return - list of lead artifact records
     * @throws BundleException - if failed to retrieve the records
     */
    public @NonNull List<PromotionArtifactRecord> getLeadArtifactsByPromotionId(long promotionId) throws BundleException {
        return interceptSqlException(
                () -> promotionArtifactRecordDao.selectLeadArtifactsByPromotionId(promotionId),
                "Failed to retrieve lead artifact records by promotion ID, promotionId: %d",
                promotionId);
    }

    public @NonNull List<PromotionArtifactRecord> getArtifactByPromotion(long promotionId, @NonNull String packageType, @NonNull String relativePath)
            throws BundleException {
        // The message labels relativePath as "path". The lookup narrows by promotion, package type
        // and relative path together.
        return interceptSqlException(
                () -> promotionArtifactRecordDao.selectArtifactByPromotion(promotionId, packageType, relativePath),
                "Failed to retrieve artifact, promotionId: %d, packageType: %s, path: %s",
                promotionId, packageType, relativePath);
    }
}
