/*
 * Splits an array of tag strings into exact tag values and SQL LIKE prefix patterns. Each tag is
 * trimmed and blank tags are dropped. Both lists are filled once in the constructor and exposed
 * through the Lombok value getters.
 */
package com.jalrenor.bh.dao.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class TagFilterData {
    List<String> exactMatches;
    List<String> wildcardMatches;

    public TagFilterData(@NonNull String[] tags) {
        List<String> localExactMatches = new ArrayList<>();
        List<String> localWildcardMatches = new ArrayList<>();

        for (String tag : tags) {
            // Trimming comes before the wildcard check, so " rel* " is still treated as a prefix
            // pattern.
            tag = tag.trim();
            // Skip blank tags
            if (StringUtils.isBlank(tag)) {
                continue;
            }
            // Only a trailing '*' counts as a wildcard: "rel*" becomes "rel%", a lone "*" becomes
            // "%", and "r*el" stays an exact match.
            if (tag.endsWith("*")) {
                // Replace '*' wildcard at the end with '%' to work with SQL query.
                localWildcardMatches.add(tag.substring(0, tag.length() - 1) + "%");
            } else {
                localExactMatches.add(tag);
            }
        }

        exactMatches = localExactMatches;
        wildcardMatches = localWildcardMatches;
    }

    /**
     * True when the array was empty or every tag in it was blank.
     */
    public boolean isEmpty() {
        return exactMatches.isEmpty() && wildcardMatches.isEmpty();
    }
}
