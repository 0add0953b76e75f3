package com.jalrenor.bh.resource.model.response.bundle.internal.packageview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * @desc : The Bundle Packages page Backend DTO for packages or artifacts group
 **/
@Value
@Builder(toBuilder = true)
@Jacksonized
@RequiredArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePackageModel {
    /**
     * Written as "package_type" by the snake-case naming strategy, so renaming this field changes
     * the JSON key.
     */
    String packageType;
    /**
     * Boxed Long, so a count the builder never sets stays null rather than 0.
     */
    Long count;
}
