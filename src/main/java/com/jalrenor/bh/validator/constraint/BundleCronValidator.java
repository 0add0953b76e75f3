/*
 * Bean Validation check for values marked with BundleCronConstraint. A null schedule passes, and
 * any other string must be accepted by Quartz CronExpression.isValidExpression.
 */
package com.jalrenor.bh.validator.constraint;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.NonNull;

import org.quartz.CronExpression;

public class BundleCronValidator implements ConstraintValidator<BundleCronConstraint, String> {

    @Override
    public void initialize(@Nullable BundleCronConstraint constraint) {
    }

    @Override
    public boolean isValid(@Nullable String cleanupCronSchedule, @NonNull ConstraintValidatorContext cxt) {
        return cleanupCronSchedule == null || CronExpression.isValidExpression(cleanupCronSchedule);
    }
}
