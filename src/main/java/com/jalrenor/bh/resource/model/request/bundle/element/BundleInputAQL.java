/*
 * Carries a single AQL query string, which Jackson reads from JSON through a Lombok super builder.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputAQL.BundleInputAQLBuilderImpl.class)
public class BundleInputAQL {

    private final String aql;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputAQLBuilderImpl extends BundleInputAQLBuilder<BundleInputAQL, BundleInputAQLBuilderImpl> {
        @Override
        public BundleInputAQL build() {
            // Calls the constructor that Lombok generates for @SuperBuilder, which copies every
            // field set on the builder. An absent aql stays null.
            return new BundleInputAQL(this);
        }
    }
}
