/*
 * Immutable model of a version 1 bundle promotion evidence document: the target environment,
 * creator and time, the promoted artifact items, and the repository keys included in or excluded
 * from the promotion.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.migration.migrator.evidence.model.TargetItemEvcDeprecated;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePromotionEvcV1Deprecated {

    private final String schemaVersion;
    private final String serviceId;
    private final String environment;
    private final String createdBy;
    private final String created;
    private final Long createdMillis;
    private final List<TargetItemEvcDeprecated> artifacts;
    private final Set<String> includedRepositoryKeys;
    private final Set<String> excludedRepositoryKeys;
}
