/*
 * Holds one release bundle promotion record as immutable data that Jackson builds from snake_case
 * JSON through a Lombok builder and writes back through the getters.
 */
package com.jalrenor.bh.resource.model.response.promotion.element;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.message.EventMessage;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for a single release bundle promotion record.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePromotionSummary.BundlePromotionSummaryBuilderImpl.class)
public class BundlePromotionSummary {
    private final String status;
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final String environment;
    private final String stage;
    private final String sourceEnvironment;
    private final String serviceId;
    private final String createdBy;
    /**
     * The time arrives twice, as text and as a millisecond count; the two are stored separately
     * and nothing here checks that they agree.
     */
    private final String created;
    private final Long createdMillis;
    private final String xrayRetrievalStatus;
    /**
     * On serialization the messages key is dropped when the list is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<EventMessage> messages;

    /**
     * Jackson matches JSON keys against this builder's own methods, so the naming strategy is
     * repeated here, and the empty prefix lets a key such as release_bundle_name call
     * releaseBundleName.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundlePromotionSummaryBuilderImpl extends BundlePromotionSummaryBuilder<BundlePromotionSummary, BundlePromotionSummaryBuilderImpl> {
        @Override
        public BundlePromotionSummary build() {
            return new BundlePromotionSummary(this);
        }
    }
}
