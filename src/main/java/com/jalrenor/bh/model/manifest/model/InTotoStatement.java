/*
 * Immutable generic statement that Jackson reads and writes through the Lombok builder. The type
 * parameter lets one statement shape carry different predicates, and toBuilder copies a statement
 * with single fields changed.
 */
package com.jalrenor.bh.model.manifest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An in-toto statement (https://in-toto.io/Statement/v1): the payload that is signed into a DSSE envelope.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class InTotoStatement<T> {
    /**
     * Serialized under "_type", the key the statement format uses for its type identifier.
     */
    @JsonProperty("_type")
    String type;

    /**
     * The JSON key is the singular "subject", while the field holds the whole list.
     */
    @JsonProperty("subject")
    List<ResourceDescriptor> subjects;

    String predicateType;

    T predicate;

    /**
     * Left out of the JSON entirely when null.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String markdown;
}
