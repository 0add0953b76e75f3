/*
 * Mutable release bundle settings bound with snake_case JSON names, so the field reads and writes
 * as cleanup_cron_schedule.
 */
package com.jalrenor.bh.model.config;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * The release bundles configuration.
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleConfiguration {
    private String cleanupCronSchedule;
}
