package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The ordinal is the subject type ID, with CREATION=0 and COPY=16. New constants go at the end so
 * existing IDs keep their meaning.
 */
public enum AuditSubjectType {
    CREATION,
    PROMOTION,
    DISTRIBUTION,
    EXPORT,
    REMOTE_DELETE,
    EXPORT_DELETE,
    PROMOTION_DELETE,
    DELETE_AT_TARGET,
    EXTERNAL_EVIDENCE,
    TARGETS_PROMOTION,
    PROMOTION_ROLLBACK,
    PRE_PROMOTION,
    INTEGRATION,
    /** For modifying ready signed RB by 3d parties. Valid value for on-demand signing flow */
    UPDATE,
    /** For finalizing ready signed RB by 3d parties. Valid value for on-demand signing flow */
    FINALIZATION,
    /** Audits resolving of received bundles*/
    RECEIVED,
    /** Used to mark an attached bundle with COPY audit subject type.*/
    COPY;

    /**
     * The event names accepted by fromEvent. Matching is exact and case-sensitive, so "created" is
     * unknown.
     */
    public static final String BUNDLE_CREATED = "CREATED";
    public static final String BUNDLE_PROMOTED = "PROMOTED";
    public static final String BUNDLE_DISTRIBUTED = "DISTRIBUTED";
    public static final String BUNDLE_UPDATED = "UPDATED";
    public static final String BUNDLE_FINALIZED = "FINALIZED";

    /**
     * Lenient-mode enum resolver, unknown input is resolved into empty Optional or CREATION for blank input
     *
     * @param event raw user input
     * @return resolved enum value
     */
    @NonNull
    public static Optional<AuditSubjectType> fromEvent(@Nullable final String event) {
        // The blank check must stay first: it also covers null, which the string switch below
        // would reject with a NullPointerException.
        if (StringUtils.isBlank(event)) {
            return Optional.of(CREATION);
        }
        // Only five subject types can be reached from an event name. Any other text, such as
        // "PROMOTION", gives an empty Optional.
        return switch (event) {
            case BUNDLE_CREATED -> Optional.of(CREATION);
            case BUNDLE_PROMOTED -> Optional.of(PROMOTION);
            case BUNDLE_DISTRIBUTED -> Optional.of(DISTRIBUTION);
            case BUNDLE_UPDATED -> Optional.of(UPDATE);
            case BUNDLE_FINALIZED -> Optional.of(FINALIZATION);
            default -> Optional.empty();
        };
    }

    @NonNull
    public static AuditSubjectType byOrdinal(final int ordinal) {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Audit Subject Type ID: %d", ordinal));
    }
}
