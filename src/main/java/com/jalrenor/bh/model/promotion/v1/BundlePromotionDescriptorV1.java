/*
 * Version 1 promotion descriptor, read from snake_case JSON and turned into the response model.
 * Jackson fills the nested builder, then toBundlePromotionDescriptorModel copies each field
 * across, converting the artifacts one by one through their own model conversion.
 */
package com.jalrenor.bh.model.promotion.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.model.promotion.TargetItemDescriptor;
import com.jalrenor.bh.resource.model.response.promotion.descriptor.BundlePromotionDescriptorModel;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePromotionDescriptorV1.BundlePromotionDescriptorV1BuilderImpl.class)
public class BundlePromotionDescriptorV1 implements BundlePromotionDescriptor {

    /**
     * Snake-case naming maps these fields to keys such as schema_version, created_millis and
     * included_repository_keys.
     */
    private final String schemaVersion;
    private final String serviceId;
    private final String environment;
    private final String createdBy;
    private final String created;
    private final Long createdMillis;
    private final List<TargetItemDescriptor> artifacts;
    private final Set<String> includedRepositoryKeys;
    private final Set<String> excludedRepositoryKeys;

    @NonNull
    @Override
    public BundlePromotionDescriptorModel toBundlePromotionDescriptorModel() {
        // Scalars and both key sets pass straight to the model builder. Artifacts must be
        // non-null, since each element is mapped through toTargetItemDescriptorModel and collected
        // with Stream.toList into an unmodifiable list, so two artifacts become two models in the
        // same order.
        return BundlePromotionDescriptorModel.builder()
                .schemaVersion(schemaVersion)
                .serviceId(serviceId)
                .environment(environment)
                .createdBy(createdBy)
                .created(created)
                .createdMillis(createdMillis)
                .artifacts(artifacts.stream()
                        .map(TargetItemDescriptor::toTargetItemDescriptorModel)
                        .toList())
                .includedRepositoryKeys(includedRepositoryKeys)
                .excludedRepositoryKeys(excludedRepositoryKeys)
                .build();
    }

    /**
     * Naming is repeated on the builder so that deserialization through it also expects snake_case
     * keys; build() hands the filled builder to the generated constructor.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundlePromotionDescriptorV1BuilderImpl
            extends BundlePromotionDescriptorV1Builder<
            BundlePromotionDescriptorV1, BundlePromotionDescriptorV1BuilderImpl> {
        @Override
        public BundlePromotionDescriptorV1 build() {
            return new BundlePromotionDescriptorV1(this);
        }
    }
}
