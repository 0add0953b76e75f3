package com.jalrenor.bh.service.webhook.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Bundle payload of a federated distribution event, with the distribution evidence file name.
 */
@SuperBuilder
@Jacksonized
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleDistributionFederatedPayload extends BundlePayload {
    /**
     * Serialized as evidence_file_name. The inherited bundle fields also use snake case.
     */
    private final String evidenceFileName;
}
