/*
 * A field-level jakarta.validation constraint whose check is done by BundleCronValidator; message
 * has no default, so each use must supply its own text.
 */
package com.jalrenor.bh.validator.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The annotated string must be a valid (Quartz) cron expression.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = BundleCronValidator.class)
public @interface BundleCronConstraint {

    String message();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
