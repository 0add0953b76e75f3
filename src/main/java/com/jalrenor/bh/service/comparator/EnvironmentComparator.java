package com.jalrenor.bh.service.comparator;

import java.util.Comparator;

import lombok.NonNull;

import org.apache.commons.lang3.Strings;

/**
 * Compares environment strings based on a preferred logical order.
 * This comparator allows for prioritizing specific environment names (e.g., "PROD", "STAGING")
 * over others, which is useful for sorting environments in a proper environment name sense.
 */
public class EnvironmentComparator implements Comparator<String> {

    /**
     * Defines the preferred logical order for environments.
     * The order in this array dictates the sorting priority:
     * items earlier in the array are considered "less than" items later in the array.
     * For example, "Unassigned" comes before "DEV", which comes before "QA", and so on.
     */
    private final String[] preferredOrder = {"Unassigned", "DEV", "QA", "STAGING", "PROD"};

    /**
     * Compares two environment strings based on their position in the {@code preferredOrder} array.
     * The keyword matching is case-insensitive.
     *
     * <p>The comparison rules are as follows:
     * 1. Environments present in {@code preferredOrder} are sorted according to their index.
     * Environments with a lower index come first.
     * 2. If an environment string contains multiple preferred order keywords,
     * the one with the highest index in {@code preferredOrder} is used for comparison.
     * This is determined by iterating the {@code preferredOrder} array in reverse.
     * 3. If two environments are present in {@code preferredOrder} but at different positions,
     * their relative order is determined by their index. (e.g., "PROD" (index 4) comes after "DEV" (index 1)).
     * 4. If two environments are identical (e.g., "DEV" and "DEV"), they are considered equal.
     * 5. If an environment is not found in {@code preferredOrder} (i.e., it's not one of "DEV", "QA", etc.),
     * it is considered to have a high position of {@code Integer.MAX_VALUE}.
     * This means such environments are placed at the end of the sorted list.
     * 6. When both environments have the same position (e.g., both are "Unknown" and thus get {@code Integer.MAX_VALUE}),
     * they are then sorted lexicographically (alphabetically).
     *
     * <p><b>Examples for each scenario:</b>
     * Assuming {@code preferredOrder = {"Unassigned", "DEV", "QA", "STAGING", "PROD"}}
     * <ul>
     * <li><b>Scenario 1:</b> "DEV Branch 123" (contains "DEV", index 1) vs. "QA Environment" (contains "QA", index 2)
     * <pre>{@code
     * // "DEV Branch 123" equivalents (case-insensitive match):
     * "DEV Branch 123"
     * "dev Branch 123"
     * "dev branch 123"
     * "DEV branch 123"
     * // "QA Environment" equivalents (case-insensitive match):
     * "QA Environment"
     * "qa Environment"
     * "qa environment"
     * "QA environment"
     * // Result: "DEV Branch 123" (index 1) comes before "QA Environment" (index 2). Returns -1.
     * }</pre>
     * </li>
     * <li><b>Scenario 2:</b> "DEV" (contains "DEV", index 1) vs. "Unassigned" (contains "Unassigned", index 0)
     * <pre>{@code
     * // "DEV" equivalents (case-insensitive match):
     * "DEV"
     * "dev"
     * "Dev"
     * // "Unassigned" equivalents (case-insensitive match):
     * "Unassigned"
     * "unassigned"
     * "UNASSIGNED"
     * // Result: "Unassigned" (index 0) comes before "DEV" (index 1). Returns 1.
     * }</pre>
     * </li>
     * <li><b>Scenario 3:</b> "DEV1" (contains "DEV", index 1) vs. "DEV2" (contains "DEV", index 1)
     * <pre>{@code
     * // "DEV1" equivalents (case-insensitive match):
     * "DEV1"
     * "dev1"
     * "Dev1"
     * // "DEV2" equivalents (case-insensitive match):
     * "DEV2"
     * "dev2"
     * "Dev2"
     * // Result: Both 'DEV' (index 1). Sorts alphabetically. "DEV1" comes before "DEV2". Returns negative (e.g., -1).
     * }</pre>
     * </li>
     * <li><b>Scenario 4:</b> "DEV123qa" (contains "DEV" index 1, also contains "QA" index 2) vs. "PROD" (contains "PROD", index 4)
     * <pre>{@code
     * // Note: While "DEV123qa" contains "DEV" and "QA", the comparator uses the first matching term
     * // when iterating from highest index to lowest. So "QA" (index 2) is used for comparison.
     * // "DEV123qa" equivalents (case-insensitive match, but sorted by "QA"):
     * "DEV123qa"
     * "dev123qa"
     * "DEV123QA"
     * // "PROD" equivalents (case-insensitive match):
     * "PROD"
     * "prod"
     * "Prod"
     * // Result: "QA" (index 2) in "DEV123qa" comes before "PROD" (index 4). Returns -1.
     * }</pre>
     * </li>
     * <li><b>Scenario 5:</b> "DEV" (contains "DEV", index 1) vs. "Banana" (not found in preferredOrder)
     * <pre>{@code
     * // "DEV" equivalents (case-insensitive match):
     * "DEV"
     * "dev"
     * "Dev"
     * // "Banana" equivalents (case-insensitive match, but not found in preferredOrder):
     * "Banana"
     * "BANANA"
     * "banana"
     * // Result: "DEV" (index 1) comes before "Banana" (high index: Integer.MAX_VALUE). Returns negative (e.g., -1).
     * }</pre>
     * </li>
     * <li><b>Scenario 6:</b> "PROD" (contains "PROD", index 4) vs. "dev" (contains "DEV", index 1)
     * <pre>{@code
     * // "PROD" equivalents (case-insensitive match):
     * "PROD"
     * "prod"
     * "Prod"
     * // "dev" equivalents (case-insensitive match):
     * "dev"
     * "Dev"
     * "DEV"
     * // Result: "DEV" (index 1) comes before "PROD" (index 4). Returns positive (e.g., 1).
     * }</pre>
     * </li>
     * <li><b>Scenario 7:</b> "XDEV" (contains "DEV", index 1) vs. "KDEV" (contains "DEV", index 1)
     * <pre>{@code
     * // "XDEV" equivalents (case-insensitive match, but sorted by "DEV"):
     * "XDEV"
     * "xdev"
     * "Xdev"
     * // "KDEV" equivalents (case-insensitive match, but sorted by "DEV"):
     * "KDEV"
     * "kdev"
     * "Kdev"
     * // Result: Both 'DEV' (index 1). Sorts alphabetically. "KDEV" comes before "XDEV". Returns positive (e.g., 1).
     * }</pre>
     * </li>
     * </ul>
     *
     * @param env1 the first environment string to compare.
     * @param env2 the second environment string to compare.
     * @return a negative integer if env1 is logically less than env2, a positive integer
     * if env1 is logically greater than env2, or zero if they are considered equal.
     * @throws NullPointerException if either env1 or env2 is null.
     */
    @Override
    public int compare(@NonNull String env1, @NonNull String env2) {

        // Positions come from case-insensitive substring matching, so "Production-EU" ranks as
        // PROD (4) and "Development" ranks as DEV (1), not only exact keywords.
        int position1 = getPosition(env1);
        int position2 = getPosition(env2);

        // Position alone decides the order whenever it differs, and the names are not compared.
        // For example, "prod" (4) vs "Banana" (Integer.MAX_VALUE) gives -1.
        int order = Integer.compare(position1, position2);
        // A tie means both strings matched the same keyword or neither matched one. The fallback
        // String.compareTo is case-sensitive, so "DEV1" sorts before "dev1". It returns 0 only for
        // identical strings, which keeps the ordering consistent with equals.
        if (order != 0) {
            return order;
        }

        // When the positions are equal, sort alphabetically.
        // e.g. "DEV1" comes before "DEV2".
        return env1.compareTo(env2);
    }

    /**
     * Searches a string for the occurrences of specific terms
     * and returns index of the last matched term found within the {@code preferredOrder} array.
     *
     * @param env A non-null string which may contain one of the predefined terms (e.g., "PROD", "QA").
     * @return the index of the term found within the {@code preferredOrder} array.
     * If none of the terms are found, then index is considered a high number.
     */
    private int getPosition(@NonNull String env) {
        // Scanning from the highest index down makes the highest-ranked keyword win when several
        // occur, e.g. "DEV123qa" yields 2 (QA) rather than 1 (DEV). Reordering or extending
        // preferredOrder changes both the ranks and which keyword wins.
        for (int i = preferredOrder.length - 1; i >= 0; i--) {
            if (Strings.CI.contains(env, preferredOrder[i])) {
                return i;
            }
        }
        // Every unmatched string gets this same value, so unmatched names sort after all keywords
        // and among themselves by compareTo.
        return Integer.MAX_VALUE;
    }
}
