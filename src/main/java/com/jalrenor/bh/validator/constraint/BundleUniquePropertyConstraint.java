package com.jalrenor.bh.validator.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

/**
 * The annotated list of bundle property actions must not hold two actions on the same type, package type, path and key.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = BundleUniquePropertyValidator.class)
public @interface BundleUniquePropertyConstraint {

    String message();

    /**
     * jakarta.validation requires groups and payload on every constraint annotation.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
