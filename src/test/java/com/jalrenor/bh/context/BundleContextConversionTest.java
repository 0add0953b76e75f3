/*
 * Checks conversions between request contexts without a running service. An input context becomes
 * a create context, a create context becomes a promotion and then a finalize context, contexts are
 * parsed from repository paths, and query strings are resolved into options, filters and sort
 * orders. Each test builds its contexts with builders or factory methods and asserts the values
 * that must survive each step.
 */
package com.jalrenor.bh.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleDetailsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleConflictResolution;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsIncludeOption;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsOrderOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class BundleContextConversionTest {

    /**
     * Every field gets a distinct value, so each assertion shows which input field a converted
     * context took its value from.
     */
    private static BundleVersionInputContext input() {
        return BundleVersionInputContext.builder()
                .projectKey("proj")
                .repositoryKey("proj-release-bundles-v2")
                .async(true)
                .failFast(true)
                .conflictResolution("automatic")
                .signingKeyName("key1")
                .userAgent("jfrog-cli-go/2.50")
                .createdMillis(1_700_000_000_000L)
                .build();
    }

    @Test
    void versionCreateContextCarriesTheInputAndTheRequestValues() {
        // The arguments are name, version, tag and draft flag; everything else is copied from the
        // input.
        BundleVersionCreateContext ctx = input().toBundleVersionCreateContext("rb", "1.0", "release", true);

        assertEquals("rb", ctx.getReleaseBundleName());
        assertEquals("1.0", ctx.getReleaseBundleVersion());
        assertEquals("release", ctx.getTag());
        assertTrue(ctx.isDraft());
        assertEquals("proj", ctx.getProjectKey());
        assertEquals("proj-release-bundles-v2", ctx.getRepositoryKey());
        assertEquals("key1", ctx.getSigningKeyName());
        assertEquals("jfrog-cli-go/2.50", ctx.getUserAgent());
        assertEquals(1_700_000_000_000L, ctx.getCreatedMillis());
        // 1,700,000,000,000 ms is 1,700,000,000 s after the epoch, formatted in UTC with
        // milliseconds.
        assertEquals("2023-11-14T22:13:20.000Z", ctx.formatCreatedDateTime());
        assertTrue(ctx.isAsync());
        assertTrue(ctx.isFailFast());
        // dryRun was never set on the input, so it falls back to false.
        assertFalse(ctx.isDryRun());
        // The string "automatic" resolves to the AUTOMATIC enum value.
        assertEquals(BundleConflictResolution.AUTOMATIC, ctx.getConflictResolution());
        // Name and version are prefixed with the repository key, and the manifest path appends
        // release-bundle.json.evd to that prefix.
        assertEquals("proj-release-bundles-v2/rb/1.0", ctx.getNameAndVersion());
        assertEquals("proj-release-bundles-v2/rb/1.0/release-bundle.json.evd", BundlePathUtils.buildBundleManifestFilePath(ctx));
    }

    @Test
    void promotionContextMadeFromAVersionKeepsItsValues() {
        BundleVersionCreateContext ctx = input().toBundleVersionCreateContext("rb", "1.0", null, false);

        // The last argument makes the promotion synchronous even though the input was async.
        PromotionCreateContext promotion = BundleDistributionUtils.getPromotionCreateContext(ctx, "rb", "1.0", false);

        assertEquals("rb", promotion.getReleaseBundleName());
        assertEquals("1.0", promotion.getReleaseBundleVersion());
        assertEquals("proj", promotion.getProjectKey());
        assertEquals("proj-release-bundles-v2", promotion.getRepositoryKey());
        assertEquals("key1", promotion.getSigningKeyName());
        assertEquals("jfrog-cli-go/2.50", promotion.getUserAgent());
        assertEquals(1_700_000_000_000L, promotion.getCreatedMillis());
        assertFalse(promotion.isAsync());
        // Defaults of a promotion made this way: not mutable, not a rollback, and a COPY
        // operation.
        assertFalse(promotion.isMutable());
        assertFalse(promotion.isRollbackPromotion());
        assertEquals(PromotionOperationType.COPY, promotion.getOperationType());

        // the draft is finalized with the promotion's bundle, key and project
        BundleVersionCreateContext finalize = promotion.toBundleVersionFinalizeContext()
                .toBundleVersionCreateContext(promotion.getReleaseBundleName(), promotion.getReleaseBundleVersion(), null, false);
        // The finalize context is built from the promotion, so it is not a draft and keeps the
        // promotion's false async flag.
        assertEquals("proj-release-bundles-v2/rb/1.0", finalize.getNameAndVersion());
        assertEquals("proj", finalize.getProjectKey());
        assertEquals("key1", finalize.getSigningKeyName());
        assertFalse(finalize.isAsync());
        assertFalse(finalize.isDraft());
    }

    @Test
    void versionContextFromRepoPathResolvesItsProject() {
        // Only repository, name and version are taken from the path; the file path inside the
        // version is dropped.
        BundleVersionBaseContext ctx = BundleVersionBaseContext.fromRepoPath("proj-release-bundles-v2/rb/1.0/artifacts/generic/a.txt");
        assertEquals("proj-release-bundles-v2/rb/1.0", ctx.getNameAndVersion());

        // Resolution derives the project from the repository key: proj-release-bundles-v2 gives
        // proj.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        assertEquals("proj", ctx.getProjectKey());
        assertEquals("proj-release-bundles-v2", ctx.getRepositoryKey());

        // A path that names the manifest itself parses the same way, here in the repository
        // without a project prefix and with version 2.
        assertEquals("release-bundles-v2/rb/2",
                BundleVersionCreateContext.fromRepoPath("release-bundles-v2/rb/2/release-bundle.json.evd").getNameAndVersion());
    }

    @Test
    void queryValuesAreResolved() {
        // orderBy "stage" maps to the promotion environment option, and orderAsc true gives ASC.
        // The filter drops the quote, semicolon and space from "QA'; --", leaving "QA--".
        PromotionsGetByBundleContext promotions = PromotionsGetByBundleContext.builder()
                .releaseBundleName("rb").orderBy("stage").filterBy("QA'; --").orderAsc(true).build();
        assertEquals(PromotionSortOption.PROMOTION_ENVIRONMENT, promotions.getOrderBy());
        assertEquals(BundleSortDirectionOption.ASC, promotions.getOrderDirection());
        assertEquals("QA--", promotions.getFilterBy());

        // include takes a comma-separated list, orderBy takes name:direction, and packageTypes
        // becomes a set under the PACKAGE_TYPES filter.
        BundleDetailsGetContext details = BundleDetailsGetContext.builder()
                .releaseBundleName("rb").releaseBundleVersion("1.0")
                .include("sources,releasables").orderBy("name:desc").packageTypes("npm,maven").build();
        // includesAny is true when any one of the given options was requested: RELEASABLES was,
        // but RELEASABLES_EXPANDED alone was not.
        assertTrue(details.includesAny(BundleDetailsIncludeOption.RELEASABLES_EXPANDED, BundleDetailsIncludeOption.RELEASABLES));
        assertFalse(details.includesAny(BundleDetailsIncludeOption.RELEASABLES_EXPANDED));
        assertEquals(Map.of(BundleDetailsFilterOption.PACKAGE_TYPES, Set.of("npm", "maven")), details.getFilterBy());
        assertEquals(Pair.of(BundleDetailsOrderOption.NAME, BundleSortDirectionOption.DESC), details.getOrderBy().getFirst());

        // An unknown conflict resolution value such as "sometimes" ends in a BundleException.
        assertThrows(BundleException.class, () -> BundleVersionCreateContext.builder()
                .releaseBundleName("rb").releaseBundleVersion("1.0").conflictResolution("sometimes").build()
                .getConflictResolution());

        // The selector already starts with a slash, and it is appended after repository, name and
        // version without doubling that slash.
        BundleEvidenceCreateContext evidence = BundleEvidenceCreateContext.builder()
                .repositoryKey("release-bundles-v2").releaseBundleName("rb").releaseBundleVersion("1.0")
                .selector("/distribution-abc@def.json.evd").build();
        assertEquals("release-bundles-v2/rb/1.0/distribution-abc@def.json.evd", BundlePathUtils.buildManifestPath(evidence));
    }
}
