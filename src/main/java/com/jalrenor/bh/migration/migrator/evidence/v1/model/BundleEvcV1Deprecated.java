/*
 * Immutable Jackson-readable model of a version 1 bundle evidence document: schema, service,
 * creator, creation time and the bundle's artifact items.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1.model;

import com.jalrenor.bh.migration.migrator.evidence.model.BundleItemEvcDeprecated;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
public class BundleEvcV1Deprecated {

    private final String schemaVersion;
    private final String serviceId;
    private final String createdBy;
    private final String created;
    private final Long createdMillis;
    private final List<BundleItemEvcDeprecated> artifacts;

}
