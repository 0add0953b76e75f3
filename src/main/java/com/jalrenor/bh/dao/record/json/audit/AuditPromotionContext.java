/*
 * Captures the promotion or rollback details stored with bundle audit log entries as an immutable
 * value. Jackson reads it back through its Lombok builder. Both factories fill only the
 * environment, creation time, operation type and authorization type from a PromotionRecord. The
 * rollback factory then copies that result with toBuilder and adds the from and to stages.
 * addRollbackContext does the same for a context already held as a raw map, and toMap turns an
 * instance into one, both through BundleJsonUtils.convertSnakeCase.
 */
package com.jalrenor.bh.dao.record.json.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Promotion and rollback context is generated for the bundles promotion audit logs. It provides the context
 * of the stored audit log.
 *
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = AuditPromotionContext.AuditPromotionContextBuilder.class)
public class AuditPromotionContext {


    private final Long promotionCreatedMillis;


    private final String environment;


    private final Set<String> includedRepositoryKeys;


    private final Set<String> excludedRepositoryKeys;


    private final Set<String> includedSourcePaths;


    private final Set<String> excludedSourcePaths;


    private final List<AuditPromotionPathMapping> pathMappings;


    private final List<BundleArtifactProperty> artifactAdditionalProperties;


    private final String signingKeyName;


    private final PromotionOperationType operationType;


    private final PromotionAuthorizationType promotionAuthorizationType;


    /**
     * Null unless the context came from buildAuditContextForRollback; a plain promotion context
     * leaves it unset.
     */
    private final AuditPromotionRollbackContext rollback;


    private final String prePromotionId;


    /**
     * Neither factory here sets this, so the contexts they build carry the builder default of
     * false.
     */
    private final boolean mutable;


    @NonNull
    public static AuditPromotionContext buildAuditContextForPromotion(@NonNull PromotionRecord promotion) {
        // Every other field stays null here, including the repository and path sets and the
        // mappings, so absent values are normal in a stored promotion context.
        return AuditPromotionContext.builder()
                .environment(promotion.getStage())
                .promotionCreatedMillis(promotion.getCreatedAt())
                .operationType(promotion.getOperationType())
                .promotionAuthorizationType(promotion.getAuthorizationType())
                .build();
    }

    /**
     * Builds a rollback context for the given promotion and stages.
     *
     */
    @NonNull
    public static AuditPromotionContext buildAuditContextForRollback(
            @NonNull PromotionRecord promotion, @NonNull String fromStage, @NonNull String toStage) {
        AuditPromotionRollbackContext rollbackContext = buildRollbackContext(fromStage, toStage);
        // Starting from the promotion context keeps the fields the two factories share in one
        // place; toBuilder copies them and only the rollback field is added on top.
        return buildAuditContextForPromotion(promotion).toBuilder().rollback(rollbackContext).build();
    }

    /**
     * Builds an instance of AuditPromotionRollbackContext.
     *
     */
    @NonNull
    private static AuditPromotionRollbackContext buildRollbackContext(
            @NonNull String fromStage, @NonNull String toStage) {
        return AuditPromotionRollbackContext.builder()
                .fromEnvironment(fromStage)
                .toEnvironment(toStage)
                .build();
    }

    /**
     * Adds the rollback metadata to the given map and returns a copy of it.
     *
     */
    @NonNull
    public static Map<String, Object> addRollbackContext(@NonNull Map<String, Object> context,
                                                         @NonNull String fromStage, @NonNull String toStage) {

        AuditPromotionRollbackContext rollbackContext = buildRollbackContext(fromStage, toStage);
        // The rollback part goes through the same converter toMap uses, so it is nested in the
        // same form a serialized context would have.
        Map<String, Object> rollbackContextRaw = BundleJsonUtils.convertSnakeCase(rollbackContext, Map.class);

        // Copying into a new HashMap leaves the caller's map untouched; any rollback entry already
        // in the copy is replaced by the put below.
        Map<String, Object> updatedContext = new HashMap<>(context);
        updatedContext.put("rollback", rollbackContextRaw);

        return updatedContext;
    }

    /**
     * Converts the current object to a map.
     *
     */
    @NonNull
    public Map<String, Object> toMap() {
        return BundleJsonUtils.convertSnakeCase(this, Map.class);
    }

    /**
     * Jackson builds instances through this builder: the empty prefix matches Lombok's field-named
     * builder methods, and the snake case naming maps keys such as promotion_created_millis onto
     * them.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AuditPromotionContextBuilder {
    }
}
