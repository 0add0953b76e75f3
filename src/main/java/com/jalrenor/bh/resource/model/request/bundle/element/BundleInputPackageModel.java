/*
 * One package reference of a packages source, with snake_case JSON keys.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleInputPackageModel {
    /**
     * All four fields are required. A blank or missing value fails validation; for example,
     * {"package_name":" "} fails with this message.
     */
    @NotBlank(message = "The 'package_name' must be non-blank")
    String packageName;
    @NotBlank(message = "The 'package_version' must be non-blank")
    String packageVersion;
    @NotBlank(message = "The 'package_type' must be non-blank")
    String packageType;
    @NotBlank(message = "The 'repository_key' must be non-blank")
    String repositoryKey;
}
