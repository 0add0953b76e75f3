/*
 * Service layer over the received-bundle DAO: each public method passes its DAO call as a lambda
 * to interceptSqlException, with a failure message and, for the version and artifact queries,
 * format arguments naming the bundle. Only the insert path computes anything itself. It turns the
 * repository name into a source project key and reduces the artifact list to a count and a total
 * size before writing. The list queries take limit and offset and have count methods with the same
 * filters but no paging arguments.
 */
package com.jalrenor.bh.service.received;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.BundleReceivedRecordDao;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedReleaseBundle;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedVersion;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleVersionArtifact;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;

@RequiredArgsConstructor
public class BundleReceivedService {
    private final BundleReceivedRecordDao bundleReceivedRecordDao;

    /**
     * Returns the Optional the DAO yields for the id, with no mapping in between.
     */
    public Optional<Long> getReceivedBundleById(long bundleId) {
        return interceptSqlException(() -> bundleReceivedRecordDao.getReceivedBundleById(bundleId), "Failed to get received bundle by id");
    }

    public void insertReceivedBundleRecord(long bundleId, @NonNull String bundleRepository, @NonNull String name,
                                           @NonNull String version, @NonNull List<BundleArtifact> artifacts, long created, long promotionId) {
        // The key is parsed first, so a repository name outside the expected forms throws before
        // the DAO is called and no row is written.
        String sourceProjectKey = BundleReceivedService.getSourceProjectKeyFromRepository(bundleRepository);
        int numberOfArtifacts = artifacts.size();
        // Only the count and the summed size are stored, not the artifacts themselves: sizes 10
        // and 32 give 2 artifacts and a total of 42, and an empty list gives 0 and 0.
        long totalSize = artifacts.stream().mapToLong(BundleArtifact::getSize).sum();
        interceptSqlException(() -> bundleReceivedRecordDao.insertReceivedBundle(
                bundleId, sourceProjectKey, name, version, numberOfArtifacts, totalSize, created, promotionId), "Failed to insert received bundle record");
    }

    /**
     * Changes only the promotion id on the record for this bundle id.
     */
    public void updateReceivedBundlePromotionId(long bundleId, long promotionId) {
        interceptSqlException(() -> bundleReceivedRecordDao.updateReceivedBundlePromotionId(bundleId, promotionId), "Failed to update received bundle promotion id");
    }

    /**
     * Pattern, limit, offset, sortBy and the order flag reach the DAO unchanged, so filtering and
     * sorting are left to the DAO.
     */
    @NonNull
    public List<BundleReceivedReleaseBundle> getReceivedBundles(@NonNull String pattern, int limit, int offset, @NonNull String sortBy, boolean orderAsc) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.getReceivedBundles(pattern, limit, offset, sortBy, orderAsc), "Failed to retrieve received bundles");
    }

    /**
     * Takes only the pattern, with no limit or offset.
     */
    public int countReceivedBundles(@NonNull String pattern) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.countReceivedBundles(pattern), "Failed to get count of received bundles");
    }

    /**
     * Versions are scoped to one bundle name under one source project key, and the failure message
     * is formatted with both.
     */
    @NonNull
    public List<BundleReceivedVersion> getReceivedBundleVersions(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String pattern, int limit, int offset, boolean orderAsc) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.getReceivedBundleVersions(
                sourceProjectKey, bundleName, pattern, limit, offset, orderAsc), "Failed to retrieve received bundle versions for bundle name: %s and source project key: %s", bundleName, sourceProjectKey);
    }

    public int countReceivedBundleVersions(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String pattern) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.countReceivedBundleVersions(sourceProjectKey, bundleName, pattern), "Failed to get count of received bundle versions for bundle name: %s and source project key: %s", bundleName, sourceProjectKey);
    }

    /**
     * Scoped to a single bundle version; the failure message prints the bundle as name:version,
     * for example app:1.0.0.
     */
    @NonNull
    public List<BundleVersionArtifact> getReceivedBundleVersionArtifacts(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String bundleVersion, @NonNull String pattern, int limit, int offset, @NonNull String orderBy, boolean orderAsc) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.getReceivedBundleVersionArtifacts(
                sourceProjectKey, bundleName, bundleVersion, pattern, limit, offset, orderBy, orderAsc), "Failed to retrieve received bundle version artifacts for bundle: %s:%s and source project key: %s", bundleName, bundleVersion, sourceProjectKey);
    }

    /**
     * Same filters as the artifact query above, without paging or ordering.
     */
    public int countReceivedBundleVersionArtifacts(@NonNull String sourceProjectKey, @NonNull String bundleName, @NonNull String bundleVersion, @NonNull String pattern) throws BundleException {
        return interceptSqlException(() -> bundleReceivedRecordDao.countReceivedBundleVersionArtifacts(sourceProjectKey, bundleName, bundleVersion, pattern), "Failed to get count of received bundle version artifacts for bundle: %s:%s and source project key: %s", bundleName, bundleVersion, sourceProjectKey);
    }

    /**
     * Maps a release-bundle repository name to its source project key. Examples:
     * release-bundles-v2-jfds gives default, and team-a-release-bundles-v2-jfds gives team-a.
     */
    @NonNull
    static String getSourceProjectKeyFromRepository(@NonNull String bundleRepository) {
        // This check ignores case, so RELEASE-BUNDLES-V2-JFDS also gives default, while the regex
        // below is case-sensitive.
        if (bundleRepository.equalsIgnoreCase("release-bundles-v2-jfds")) {
            // Special-case for default project
            return "default";
        }
        // The group takes everything before the fixed suffix at the end of the name:
        // my-proj-release-bundles-v2-jfds gives my-proj.
        final String regex = "^(.*?)-release-bundles-v2-jfds$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(bundleRepository);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Any other name, such as one without the suffix, ends here with an internal server error
        // that carries the repository name.
        throw new BundleInternalServerException("Failed parsing source project key from bundle repository: " + bundleRepository);
    }
}
