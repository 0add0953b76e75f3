/*
 * Describes a promotion read from snake_case JSON, including its artifact list and repository key
 * filters. Jackson fills the nested builder, and each artifacts element is deserialized through
 * TargetItemDescriptor's own builder before build constructs this object.
 */
package com.jalrenor.bh.model.promotion;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundlePromotionDescriptor.BundlePromotionDescriptorBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePromotionDescriptor {

    private final String schemaVersion;
    private final String serviceId;
    private final String environment;
    private final String createdBy;
    private final String created;
    private final Long createdMillis;
    /**
     * Jackson deserializes each element through TargetItemDescriptor's builder.
     */
    private final List<TargetItemDescriptor> artifacts;
    private final List<String> checkedWebhooks;
    /**
     * Declared as sets, so Jackson drops duplicate keys that appear in the JSON array.
     */
    private final Set<String> includedRepositoryKeys;
    private final Set<String> excludedRepositoryKeys;
    /**
     * Only non-final field, and Lombok's getter for it is isOverwriteExistingArtifacts. If the key
     * is missing from the JSON it stays false.
     */
    private boolean overwriteExistingArtifacts;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundlePromotionDescriptorBuilderImpl extends BundlePromotionDescriptor.BundlePromotionDescriptorBuilder<BundlePromotionDescriptor, BundlePromotionDescriptorBuilderImpl> {

        @Override
        public BundlePromotionDescriptor build() {
            return new BundlePromotionDescriptor(this);
        }
    }

}
