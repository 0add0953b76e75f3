/*
 * Lists an artifact's roles in its package version and converts each role to and from the integer
 * ordinal stored in the database.
 */
package com.jalrenor.bh.acl.consumer.model;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import jakarta.annotation.Nullable;

import java.util.Arrays;

import lombok.NonNull;

/**
 * The role of an artifact in its package version; stored in the database by its ordinal.
 */
public enum PackageArtifactRole {
    /**
     * Declaration order fixes the stored values (LEAD 0, NON_LEAD 1, STANDALONE 2), so reordering
     * or inserting constants changes what stored rows mean.
     */
    LEAD,
    NON_LEAD,
    STANDALONE;

    @NonNull
    public static PackageArtifactRole byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Any ordinal outside 0 to 2 throws an internal server error.
        return Arrays.stream(values())
                .filter(role -> role.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid package artifact role: %d", ordinal));
    }

    @Nullable
    public static Integer toInteger(@Nullable final PackageArtifactRole role) {
        return role == null ? null : role.ordinal();
    }
}
