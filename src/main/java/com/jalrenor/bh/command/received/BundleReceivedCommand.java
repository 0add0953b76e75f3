/*
 * Serves read requests about received release bundles: the list of bundles, the versions of one
 * bundle, and the artifacts of one bundle version. The bundle list is fetched in one query capped
 * at 1000 rows. It is then filtered by per-bundle read permission and only after that paged with
 * the context's offset and limit. The version and artifact requests check read permission on the
 * named bundle first, then let the service page the rows and count the total in a separate call.
 * Every permission check maps the source project key to a project and repository context through
 * toProjectRepoContext.
 */
package com.jalrenor.bh.command.received;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedVersionArtifactsContext;
import com.jalrenor.bh.context.request.bundle.received.BundleReceivedVersionsContext;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedReleaseBundle;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleReceivedVersion;
import com.jalrenor.bh.resource.model.response.bundle.received.BundleVersionArtifact;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundleVersionArtifactsResponse;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.received.GetReceivedBundlesResponse;
import com.jalrenor.bh.service.received.BundleReceivedService;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class BundleReceivedCommand {

    private final BundleReceivedService bundleReceivedService;
    /**
     * A factory rather than a validator: get() is called on each permission check, and nothing
     * from it is cached in this class.
     */
    private final BundlePermissionValidatorFactory permissionValidator;

    static final String FAILED_TO_GET_RECEIVED_BUNDLES = "Failed to get Received Bundles";
    /**
     * Takes the source project key, bundle name and pattern, in that order; callers append ",
     * error: %s" for the cause message.
     */
    static final String FAILED_TO_GET_RECEIVED_BUNDLE_VERSIONS = "Failed to get versions for received bundle name '%s/%s' with pattern: '%s'";
    /**
     * Takes the source project key, bundle name, bundle version and pattern; callers append ",
     * error: %s" for the cause message.
     */
    static final String FAILED_TO_GET_RECEIVED_BUNDLE_VERSION_ARTIFACTS = "Failed to get artifacts for received bundle '%s/%s:%s' with pattern: '%s'";
    /**
     * Caps the rows read before permission filtering, so bundles beyond the first 1000 matches are
     * never seen and the reported total can be at most 1000.
     */
    private static final int RECEIVED_BUNDLES_MAX_RESULTS = 1000;

    /**
     * Reads the matches in the requested order, keeps only the readable bundles, then pages them.
     * For example, if 1000 rows come back and 400 are readable, offset 100 with limit 50 returns
     * readable items 101 to 150, and total is 400.
     */
    @NonNull
    public GetReceivedBundlesResponse getReceivedBundles(@NonNull BundleReceivedContext ctx) {
        try {
            // Reads from offset 0 because paging must happen after filtering; paging in the query
            // would let unreadable bundles take up page slots.
            List<BundleReceivedReleaseBundle> releaseBundles = bundleReceivedService.getReceivedBundles(
                    ctx.getPattern(), RECEIVED_BUNDLES_MAX_RESULTS, 0, ctx.getOrderBy(), ctx.isOrderAsc());
            log.info("Found {} received bundles.", releaseBundles.size());
            // Apply Post-Filtering & Pagination
            releaseBundles = releaseBundles.stream()
                    .filter(this::isBundleReadPermitted)
                    .toList();
            // Taken after filtering and before skip/limit, so the total counts all readable
            // bundles rather than just the returned page.
            int total = releaseBundles.size();
            releaseBundles = releaseBundles.stream()
                    .skip(ctx.getOffset())
                    .limit(ctx.getLimit())
                    .toList();
            log.info("{} permitted received bundles after executing offset and limit.", releaseBundles.size());

            return GetReceivedBundlesResponse.builder()
                    .releaseBundles(releaseBundles)
                    .total(total)
                    .build();
        } catch (Exception e) {
            // Any failure in fetching, filtering or building the response is reported as an
            // internal server error.
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to get Received Bundles, error: %s", e.getMessage());
        }
    }

    @NonNull
    public GetReceivedBundleVersionsResponse getReceivedBundleVersions(@NonNull BundleReceivedVersionsContext ctx) {
        try {
            // Runs before any data is read, so a denied caller gets no versions and no count.
            validateBundleReadPermitted(ctx);
            List<BundleReceivedVersion> versions = bundleReceivedService.getReceivedBundleVersions(ctx.getSourceProjectKey(),
                    ctx.getBundleName(), ctx.getPattern(), ctx.getLimit(), ctx.getOffset(), ctx.isOrderAsc());
            // Uses the same project, name and pattern as the page query but no limit or offset, so
            // the total covers every matching version.
            int total = bundleReceivedService.countReceivedBundleVersions(ctx.getSourceProjectKey(),
                    ctx.getBundleName(), ctx.getPattern());
            return GetReceivedBundleVersionsResponse.builder()
                    .versions(versions)
                    .total(total)
                    .build();
        } catch (BundleForbiddenException e) {
            // Because this catch comes before the general one, a permission denial keeps its
            // forbidden status instead of turning into an internal error.
            throw BundleExceptionFactory.buildForbiddenException(e,
                    FAILED_TO_GET_RECEIVED_BUNDLE_VERSIONS + ", error: %s",
                    ctx.getSourceProjectKey(), ctx.getBundleName(), ctx.getPattern(), e.getMessage());
        } catch (Exception e) {
            throw BundleExceptionFactory.buildInternalServerException(e,
                    FAILED_TO_GET_RECEIVED_BUNDLE_VERSIONS + ", error: %s",
                    ctx.getSourceProjectKey(), ctx.getBundleName(), ctx.getPattern(), e.getMessage());
        }
    }

    @NonNull
    public GetReceivedBundleVersionArtifactsResponse getReceivedBundleVersionArtifacts(
            @NonNull BundleReceivedVersionArtifactsContext ctx) {
        try {
            // The artifacts context is passed where a BundleReceivedVersionsContext is expected,
            // so it must be a subtype of it; only the project key and bundle name are read.
            validateBundleReadPermitted(ctx);
            List<BundleVersionArtifact> artifacts = bundleReceivedService.getReceivedBundleVersionArtifacts(
                    ctx.getSourceProjectKey(), ctx.getBundleName(), ctx.getBundleVersion(), ctx.getPattern(),
                    ctx.getLimit(), ctx.getOffset(), ctx.getOrderBy(), ctx.isOrderAsc());
            // Counts all matching artifacts of this version, ignoring limit and offset, so the
            // client can page through them.
            int total = bundleReceivedService.countReceivedBundleVersionArtifacts(ctx.getSourceProjectKey(),
                    ctx.getBundleName(), ctx.getBundleVersion(), ctx.getPattern());
            return GetReceivedBundleVersionArtifactsResponse.builder()
                    .artifacts(artifacts)
                    .total(total)
                    .build();
        } catch (BundleForbiddenException e) {
            throw BundleExceptionFactory.buildForbiddenException(e,
                    FAILED_TO_GET_RECEIVED_BUNDLE_VERSION_ARTIFACTS + ", error: %s",
                    ctx.getSourceProjectKey(), ctx.getBundleName(), ctx.getBundleVersion(), ctx.getPattern(), e.getMessage());
        } catch (Exception e) {
            throw BundleExceptionFactory.buildInternalServerException(e,
                    FAILED_TO_GET_RECEIVED_BUNDLE_VERSION_ARTIFACTS + ", error: %s",
                    ctx.getSourceProjectKey(), ctx.getBundleName(), ctx.getBundleVersion(), ctx.getPattern(), e.getMessage());
        }
    }

    /**
     * Builds a name context from the mapped project and repository keys plus the bundle name, and
     * lets the validator reject it; a rejection is what the callers' forbidden catch turns into a
     * forbidden response.
     */
    private void validateBundleReadPermitted(@NonNull BundleReceivedVersionsContext ctx) throws BundleException {
        ProjectRepositoryBaseContext projectRepoCtx = toProjectRepoContext(ctx.getSourceProjectKey());
        BundleNameBaseContext nameContext = BundleNameBaseContext.builder()
                .projectKey(projectRepoCtx.getProjectKey())
                .repositoryKey(projectRepoCtx.getRepositoryKey())
                .releaseBundleName(ctx.getBundleName())
                .build();
        permissionValidator.get().validateBundleReadPermitted(nameContext);
    }

    /**
     * The boolean variant used while filtering the list; it passes the repository key, the bundle
     * name and the project key, in that order.
     */
    private boolean isBundleReadPermitted(@NonNull BundleReceivedReleaseBundle bundle) {
        ProjectRepositoryBaseContext projectRepoCtx = toProjectRepoContext(bundle.getSourceProjectKey());
        return permissionValidator.get().isBundleReadPermitted(projectRepoCtx.getRepositoryKey(),
                bundle.getName(), projectRepoCtx.getProjectKey());
    }

    /**
     * Starts with only the project key; setDistributionRepoKey is expected to fill in the
     * repository key on the same object, which both permission methods read afterwards.
     */
    private ProjectRepositoryBaseContext toProjectRepoContext(@NonNull String projectKey) {
        ProjectRepositoryBaseContext ctx = ProjectRepositoryBaseContext.builder()
                .projectKey(projectKey)
                .build();
        BundleDistributionUtils.setDistributionRepoKey(projectKey, ctx);
        return ctx;
    }
}
