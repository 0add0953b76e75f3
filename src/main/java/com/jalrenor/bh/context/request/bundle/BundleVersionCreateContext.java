/*
 * Holds the state of one Release Bundle version write on top of the repository, project, name,
 * version, user agent and creation time inherited from BundleVersionBaseContext. The builder fills
 * most flags, while the signing key comes from a request header and useRbv2DefaultRepo from a
 * query parameter. getConflictResolution turns the raw string into a BundleConflictResolution on
 * every call. toPromotionCreateContext passes the shared values on to a PromotionCreateContext.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.context.converter.ToBundleEvidenceCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleConflictResolution;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.util.BundleConstants;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * A Release Bundle version being created, updated, finalized or received.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionCreateContext extends BundleVersionBaseContext
        implements SigningKeyContext, ToBundleEvidenceCreateContext {
    /**
     * The six fields starting here have no request annotation, so callers fill them through the
     * builder.
     */
    private String tag;
    private boolean draft;
    /**
     * Kept as the raw string. The getter below takes the place of Lombok's, because Lombok skips a
     * getter whose name is already declared.
     */
    private String conflictResolution;
    private boolean async;
    private boolean dryRun;
    private boolean failFast;

    @HeaderParam(BundleConstants.REQUEST_HEADER_CRYPTO_KEY_NAME)
    private String signingKeyName;

    @QueryParam(BundleConstants.REQUEST_PARAM_USE_RBV2_DEFAULT_REPO)
    private boolean useRbv2DefaultRepo;

    @NonNull
    public BundleConflictResolution getConflictResolution() {
        return BundleConflictResolution.resolve(conflictResolution);
    }

    @Override
    public void setSigningKeyName(@NonNull String signingKeyName) {
        this.signingKeyName = signingKeyName;
    }

    /**
     * @param repoPath a path of the form {@code <repository>/<name>/<version>[/...]}
     */
    @NonNull
    public static BundleVersionCreateContext fromRepoPath(@NonNull String repoPath) {
        // "repo/bundle/1.0/a.jar" yields repo, bundle and 1.0, and later segments are ignored. A
        // leading slash shifts every part by one, because split returns an empty first element.
        // With fewer than three segments, parts[2] throws ArrayIndexOutOfBoundsException.
        String[] parts = repoPath.split("/");
        return builder().repositoryKey(parts[0]).releaseBundleName(parts[1]).releaseBundleVersion(parts[2]).build();
    }

    /**
     * A promotion of the given version in the repository and project of {@code ctx}, with its signing key, creation
     * time, user agent and flags.
     */
    @NonNull
    public static PromotionCreateContext toPromotionCreateContext(@NonNull BundleVersionCreateContext ctx,
                                                                  @NonNull String releaseBundleName,
                                                                  @NonNull String releaseBundleVersion) {
        // Name and version come from the arguments, not from ctx, so the promotion may target
        // another version. The promotion reuses ctx's creation millis. Draft, tag, dry-run,
        // fail-fast and conflict settings are not carried over.
        return PromotionCreateContext.builder()
                .releaseBundleName(releaseBundleName)
                .releaseBundleVersion(releaseBundleVersion)
                .repositoryKey(ctx.getRepositoryKey())
                .projectKey(ctx.getProjectKey())
                .signingKeyName(ctx.getSigningKeyName())
                .createdMillis(ctx.getCreatedMillis())
                .userAgent(ctx.getUserAgent())
                .async(ctx.isAsync())
                .useRbv2DefaultRepo(ctx.isUseRbv2DefaultRepo())
                .build();
    }
}
