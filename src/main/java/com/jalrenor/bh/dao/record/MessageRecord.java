/*
 * Immutable message value, built through its builder, which Jackson also uses to deserialize.
 */
package com.jalrenor.bh.dao.record;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Getter
public class MessageRecord {
    private final String source;
    private final String text;
    private final long createdAt;
}
