/*
 * Immutable response for closing a bundle transaction, serialized with snake_case keys; all five
 * values are set only through the all-args constructor, in field order.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public final class BundleCloseTransactionResponse {
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    /**
     * The start time is held both as text and as a millisecond count; nothing here keeps the two
     * in agreement.
     */
    private final String promotionStartTime;
    private final Long promotionStartTimeInMillis;
}
