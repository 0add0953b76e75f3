package com.jalrenor.bh.validator.constraint;

import com.jalrenor.bh.model.property.BundlePropertyAction;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.NonNull;

/**
 * Validator to check whether a bundle property is unique within its containing collection. The uniqueness is determined by a key that combines the type,
 * packageType, path and key.
 *
 */
public class BundleUniquePropertyValidator
        implements ConstraintValidator<BundleUniquePropertyConstraint, List<BundlePropertyAction>> {

    @Override
    public void initialize(@Nullable BundleUniquePropertyConstraint constraint) {
        // Nothing to do
    }

    @Override
    public boolean isValid(@Nullable List<BundlePropertyAction> properties, @NonNull ConstraintValidatorContext cxt) {
        // A null list is accepted, and an empty list passes since both sizes are 0. Two entries
        // with the same key make the set smaller than the list, which fails validation. Because
        // the key is trimmed, keys differing only in leading or trailing whitespace, such as "a"
        // and "a ", count as duplicates.
        return Objects.isNull(properties) || properties.size() == properties.stream()
                .map(this::getUniqueKey)
                .map(String::trim)
                .collect(Collectors.toSet()).size();
    }

    /**
     * Generate the uniqueness key to help with the uniqueness constraint check
     *
     * @param property - Bundle property to build the unique key for; cannot be {@code null}
     */
    @NonNull
    private String getUniqueKey(@NonNull BundlePropertyAction property) {
        // @formatter:off
        return property.getType()
                + property.getPackageType()
                + property.getPath()
                + property.getKey();
        // @formatter:on
    }
}
