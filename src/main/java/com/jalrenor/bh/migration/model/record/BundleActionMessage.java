package com.jalrenor.bh.migration.model.record;

import lombok.Value;

/**
 * The latest action message of a subject (release bundle or promotion) in the previous data structure.
 */
@Value
public class BundleActionMessage {
    /**
     * The id of the bundle or promotion that the message belongs to.
     */
    long subjectId;
    String text;
    String link;
}
