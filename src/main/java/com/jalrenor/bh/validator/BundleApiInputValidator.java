/*
 * Gates an API call in a fixed order: the lifecycle switch, then pending blocking migrations, then
 * bean-validation constraints on every non-null input. Each failure is thrown as a BundleException
 * of its own kind: not implemented, conflict or bad request.
 */
package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.resource.model.request.internal.RunMigrationsRequest;
import com.jalrenor.bh.service.BundleSysConfigService;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Checks every API request first: Release Lifecycle is enabled, no blocking migration is pending (except for the
 * request that runs the migrations), and the request's contexts and bodies meet their jakarta.validation constraints.
 */
@RequiredArgsConstructor
public class BundleApiInputValidator {

    /**
     * One validator from the default factory, built once when the class loads and shared by all
     * calls; jakarta Validator instances are thread-safe.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private final BundleSysConfigService sysConfigService;
    private final BundleMigrationConfig migrationConfig;

    public void validate(Object... inputs) throws BundleException {
        if (!sysConfigService.isLifecycleEnabled()) {
            throw BundleExceptionFactory.buildNotImplementedException("Release Lifecycle is disabled");
        }
        // A RunMigrationsRequest among the inputs lets the call through while blocking migrations
        // are pending, because otherwise the very call that runs them would be refused.
        boolean runsMigrations = Arrays.stream(inputs).anyMatch(RunMigrationsRequest.class::isInstance);
        if (!runsMigrations && migrationConfig.hasIncompleteBlockingMigrations()) {
            throw BundleExceptionFactory.buildConflictException("Release Lifecycle migrations are in progress; try again later");
        }
        // Violations of all inputs are merged into one message. Nulls are skipped because
        // Validator.validate rejects null. Sorting keeps the text independent of input and set
        // order, so messages "b" and "a" give "a; b".
        String violations = Arrays.stream(inputs)
                .filter(Objects::nonNull)
                .flatMap(input -> VALIDATOR.validate(input).stream())
                .map(ConstraintViolation::getMessage)
                .sorted()
                .collect(Collectors.joining("; "));
        if (!violations.isEmpty()) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid input: %s", violations);
        }
    }
}
