/*
 * Snake_case promotion body with null-tolerant accessors. The additional-properties and
 * path-mapping getters return empty lists instead of null, and the authorization type string is
 * turned into an enum only when asked for. The static factory builds a request from a recorded
 * audit context and a chosen overwrite strategy.
 */
package com.jalrenor.bh.resource.model.request.promotion;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionPathMapping;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionModifications;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionPathMapping;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.apache.commons.lang3.StringUtils;

@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreatePromotionRequest {
    /**
     * The factory fills stage from the audit context's environment and leaves the environment
     * field null.
     */
    String stage;
    String environment;
    Set<String> includedRepositoryKeys;
    Set<String> excludedRepositoryKeys;
    Set<String> includedSourcePaths;
    Set<String> excludedSourcePaths;
    List<BundleArtifactProperty> artifactAdditionalProperties;
    String overwriteStrategy;
    String promotionAuthorizationType;
    /**
     * Valid cascades validation into the modifications.
     */
    @Valid
    PromotionModifications modifications;

    /** Rebuilds the request of a promotion from its audit context (to retry or restore it). */
    @NonNull
    public static CreatePromotionRequest from(@NonNull AuditPromotionContext ctx, @Nullable String overwriteStrategy) {
        // A null mapping list in the audit context becomes an empty list, and each audit mapping
        // is converted to its request form in the same order.
        List<PromotionPathMapping> mappings = Optional.ofNullable(ctx.getPathMappings()).orElseGet(List::of).stream()
                .map(AuditPromotionPathMapping::toRequest)
                .toList();
        // The authorization type is written back as the enum's name, or null when the audit has
        // none. Modifications is always non-null, even when it wraps an empty list.
        return CreatePromotionRequest.builder()
                .stage(ctx.getEnvironment())
                .includedRepositoryKeys(ctx.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(ctx.getExcludedRepositoryKeys())
                .includedSourcePaths(ctx.getIncludedSourcePaths())
                .excludedSourcePaths(ctx.getExcludedSourcePaths())
                .artifactAdditionalProperties(ctx.getArtifactAdditionalProperties())
                .overwriteStrategy(overwriteStrategy)
                .promotionAuthorizationType(Optional.ofNullable(ctx.getPromotionAuthorizationType()).map(Enum::name).orElse(null))
                .modifications(new PromotionModifications(mappings))
                .build();
    }

    /**
     * Overrides the Lombok getter so callers never see null. For example, a body without
     * artifact_additional_properties yields an empty list.
     */
    @NonNull
    public List<BundleArtifactProperty> getArtifactAdditionalProperties() {
        return Optional.ofNullable(artifactAdditionalProperties).orElseGet(List::of);
    }

    /**
     * A null modifications object and a null mapping list both yield an empty list.
     */
    @NonNull
    public List<PromotionPathMapping> getPathMappings() {
        return Optional.ofNullable(modifications).map(PromotionModifications::mappings).orElseGet(List::of);
    }

    /**
     * A null, empty or whitespace-only value such as "  " yields UNDEFINED without calling
     * resolve. Any other string goes to resolve, which decides how unknown values are handled.
     */
    @NonNull
    public PromotionAuthorizationType resolvePromotionAuthorizationType() {
        return StringUtils.isBlank(promotionAuthorizationType) ? PromotionAuthorizationType.UNDEFINED
                : PromotionAuthorizationType.resolve(promotionAuthorizationType);
    }
}
