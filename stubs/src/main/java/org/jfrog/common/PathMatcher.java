package org.jfrog.common;

import java.util.Collection;

import lombok.experimental.UtilityClass;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.AntPathMatcher;

// Stand-in for the maker's PathMatcher: Ant-style include/exclude matching ("*", "**", "?") with Spring's AntPathMatcher.
@UtilityClass
public class PathMatcher {
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    // A path matches when no exclude matches it and an include does (no includes means everything is included,
    // unless requireInclude is set)
    public static boolean matches(String path, Collection<String> includes, Collection<String> excludes,
                                  boolean requireInclude) {
        if (path == null) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(excludes) && excludes.stream().anyMatch(e -> MATCHER.match(e, path))) {
            return false;
        }
        if (CollectionUtils.isEmpty(includes)) {
            return !requireInclude;
        }
        return includes.stream().anyMatch(i -> MATCHER.match(i, path));
    }
}
