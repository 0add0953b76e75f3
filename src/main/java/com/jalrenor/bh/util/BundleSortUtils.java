package com.jalrenor.bh.util;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for sorting bundles.
 *
 */
@Slf4j
@UtilityClass
public class BundleSortUtils {

    /**
     * Sorts bundle source items for stable, deterministic ordering.
     * Returns a sorted LinkedHashSet to preserve the deterministic order in subsequent operations.
     *
     * @param sourceItems set of bundle source items to sort
     * @return sorted LinkedHashSet of bundle source items
     */
    @NonNull
    public static Set<BundleSourceItem> sortBundleSourceItems(@NonNull Set<BundleSourceItem> sourceItems) {
        // Orders by package type, then source repository key, then repo path, with nulls last at
        // each key and for null items. The LinkedHashSet keeps that order for later iteration.
        return sourceItems
                .stream()
                .sorted(Comparator.nullsLast(
                        Comparator.comparing(BundleSourceItem::getPackageType, Comparator.nullsLast(String::compareTo))
                            .thenComparing(BundleSourceItem::getSourceRepositoryKey, Comparator.nullsLast(String::compareTo))
                            .thenComparing(BundleSourceItem::getRepoPath, Comparator.nullsLast(String::compareTo))
                    ))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Sorts a list of items by their version strings, with semver-compliant versions prioritized first.
     * Limits the result to the specified maximum number of items.
     *
     * @param items List of items to be sorted.
     * @param versionExtractor Function to extract the version string from each item.
     * @param isAsc Specifies the sorting order: 'true' for ascending, 'false' for descending.
     * @param limit The maximum number of items to return.
     * @param <T> The type of items in the list.
     * @return Truncated list of sorted items.
     */
    @NonNull
    public static <T> List<T> sortBySemver(@NonNull List<T> items, @NonNull Function<T, String> versionExtractor, boolean isAsc, int limit) {
        // Semver items use the natural ordering of Version. Reversing flips only the order inside
        // each group, so semver items come before non-semver ones in both directions.
        Comparator<SemverWrapper<T>> semverComparator = Comparator.comparing(SemverWrapper::semver);
        semverComparator = isAsc ? semverComparator : semverComparator.reversed();
        Stream<T> semverItems = getStreamWithSemvers(items, versionExtractor)
                .sorted(semverComparator)
                .map(SemverWrapper::item);

        // Non-semver items fall back to plain string order of the raw version, so "10" sorts
        // before "9" when ascending.
        Comparator<SemverWrapper<T>> nonSemverComparator = Comparator.comparing(wrapper -> versionExtractor.apply(wrapper.item()));
        nonSemverComparator = isAsc ? nonSemverComparator : nonSemverComparator.reversed();
        Stream<T> nonSemverItems = getStreamWithoutSemvers(items, versionExtractor)
                .sorted(nonSemverComparator)
                .map(SemverWrapper::item);

        // The limit is applied after the two groups are joined, so semver items fill the result
        // first. A limit of 0 gives an empty list, and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return Stream.concat(semverItems, nonSemverItems)
                .limit(limit)
                .toList();
    }

    /**
     * Returns null only when Version.parse throws ParseException. Other exceptions propagate to
     * the caller.
     */
    @Nullable
    private static <T> Version getSemver(@NonNull T item, @NonNull Function<T, String> versionExtractor) {
        Version semver = null;
        var version = versionExtractor.apply(item);
        try {
            semver = Version.parse(version);
        } catch (ParseException e) {
            log.debug("Failed to parse semver for bundle version: {}", version, e);
        }
        return semver;
    }

    @NonNull
    private static <T> Stream<SemverWrapper<T>> getStreamWithSemvers(
            @NonNull List<T> items,
            @NonNull Function<T, String> versionExtractor
    ) {
        return getStreamUsingSemverPredicate(items, versionExtractor, item -> Objects.nonNull(item.semver()));
    }

    @NonNull
    private static <T> Stream<SemverWrapper<T>> getStreamWithoutSemvers(
            @NonNull List<T> items,
            @NonNull Function<T, String> versionExtractor
    ) {
        return getStreamUsingSemverPredicate(items, versionExtractor, item -> Objects.isNull(item.semver()));
    }

    @NonNull
    private static <T> Stream<SemverWrapper<T>> getStreamUsingSemverPredicate(
            @NonNull List<T> items,
            @NonNull Function<T, String> versionExtractor,
            Predicate<SemverWrapper<T>> semverPredicate
    ) {
        // Each of the two streams wraps and parses every item, so versionExtractor runs at least
        // twice per item. It must return the same string each time, or an item can land in both
        // groups or in neither.
        return items.stream()
                .map(item -> SemverWrapper.create(item, versionExtractor))
                .filter(semverPredicate);
    }

    /**
     * Sort the provided List of InnerSource, based on priority of different source types.
     *
     * @param sources that needs to be sorted.
     * @return sorted list of sources.
     */
    @NonNull
    public static List<InnerSource<?>> sortByType(@NonNull List<InnerSource<?>> sources) {
        // Stream.sorted is stable on this ordered stream, so sources with the same rank keep their
        // input order.
        return sources
                .stream()
                .sorted(Comparator.comparingInt(BundleSortUtils::getSourceRank))
                .toList();
    }

    // Builds come first, then release bundles, then all other source types
    private static int getSourceRank(@NonNull InnerSource<?> source) {
        // A null source type makes this switch throw NullPointerException.
        return switch (source.getSourceType()) {
            case BUILDS -> 1;
            case RELEASE_BUNDLES -> 2;
            default -> 3;
        };
    }

    /**
     * Pairs an item with its parsed version so each comparison does not parse the version again. A
     * null semver marks an item that failed to parse.
     */
    private record SemverWrapper<T>(
            @NonNull T item,
            @Nullable Version semver) {

        @NonNull
        private static <T> SemverWrapper<T> create(
                @NonNull T item,
                @NonNull Function<T, String> versionExtractor
        ) {
            Version semver = getSemver(item, versionExtractor);
            return new SemverWrapper<>(item, semver);
        }
    }
}
