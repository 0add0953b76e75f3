/*
 * Static helpers that build repository paths for bundle manifests and extension files, plus a
 * selector context pointing at a promotion manifest. Every path starts from buildBundleVersionPath
 * and appends further segments joined with slashes.
 */
package com.jalrenor.bh.migration;

import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;

import java.util.StringJoiner;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import static com.jalrenor.bh.util.BundlePathUtils.buildBundleVersionPath;
import static com.jalrenor.bh.util.BundlePathUtils.buildPromotionManifestName;

/**
 * Lombok's UtilityClass makes these methods static and the class final, with a private
 * constructor.
 */
@UtilityClass
public class BundleMigrationUtils {

    /**
     * Appends the V2 manifest file name; for a version path p the result is
     * p/release-bundle.json.evd.
     */
    @NonNull
    public String buildBundleManifestPathV2(@NonNull BundleVersionContext ctx) {
        var bundlePath = buildBundleVersionPath(ctx);
        return new StringJoiner("/").add(bundlePath).add("release-bundle.json.evd").toString();
    }

    /**
     * Differs from V2 only in the file name, so p becomes p/release-bundle.evd.
     */
    @NonNull
    public String buildBundleManifestPathV1(@NonNull BundleVersionContext ctx) {
        var bundlePath = buildBundleVersionPath(ctx);
        return new StringJoiner("/").add(bundlePath).add("release-bundle.evd").toString();
    }

    /**
     * Reuses the version path of the selector context; with manifest name m the result is
     * p/extensions/m.
     */
    @NonNull
    public String buildBundleExtensionsRepoPath(@NonNull BundleSelectorContext ctx, @NonNull String manifestName) {
        var bundlePath = buildBundleVersionPath(ctx);
        return new StringJoiner("/").add(bundlePath).add("extensions").add(manifestName).toString();
    }

    /**
     * The promotion's createdAt value determines the manifest name, which becomes the selector,
     * while the repository, name and version all come from the bundle record, not from the
     * promotion.
     */
    @NonNull
    public BundleSelectorContext buildPromotionManifestContext(@NonNull BundleRecordV1 bundle,
                                                               @NonNull PromotionRecordV1 promotion) {
        var promotionManifestName = buildPromotionManifestName(promotion.getCreatedAt());
        return buildSelectorContext(bundle, promotionManifestName);
    }

    @NonNull
    private BundleSelectorContext buildSelectorContext(@NonNull BundleRecordV1 bundle,
                                                       @NonNull String promotionSelector) {
        return BundleSelectorBaseContext.builder()
                .selector(promotionSelector)
                .repositoryKey(bundle.getBundleRepo())
                .releaseBundleVersion(bundle.getBundleVersion())
                .releaseBundleName(bundle.getBundleName())
                .build();
    }

}
