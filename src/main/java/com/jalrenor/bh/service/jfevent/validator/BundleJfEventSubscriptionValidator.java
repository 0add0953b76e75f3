/*
 * Checks subscriptions to release bundle events in two namespaces, a public one and an internal
 * one. It gives the base validator the allowed event-type codes for each namespace and a criteria
 * check. Criteria arrive as a map and are converted into the bundle filter configuration through
 * the inherited object mapper. They are rejected when they select no bundles.
 */
package com.jalrenor.bh.service.jfevent.validator;

import com.jalrenor.bh.service.jfevent.event.BundleJfEvent;
import com.jalrenor.bh.service.jfevent.event.BundleJfEventInternal;
import com.jalrenor.bh.service.jfevent.filter.config.BundleJfEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.jfrog.jfevent.event.NotificationEventNamespace;
import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.jfrog.jfevent.model.SubscriptionValidationResult;
import org.jfrog.jfevent.service.validator.SubscriptionValidatorBase;
import org.springframework.util.CollectionUtils;

/**
 * Validates subscription event types and criteria for Bundle events.
 */
public class BundleJfEventSubscriptionValidator extends SubscriptionValidatorBase<BundleJfEventSubscriptionFilterConfiguration> {

    public BundleJfEventSubscriptionValidator() {
        // Registers both namespaces with the base class, so this one validator is asked about
        // event types for either of them.
        super(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2,
                BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL);
    }

    @NonNull
    @Override
    protected Set<String> getExistingEventTypes(@NonNull NotificationEventNamespace domain) throws IllegalArgumentException {
        // Namespaces are matched by reference: the public one yields the public subtype codes and
        // the internal one yields the internal codes.
        if (domain == BundleNotificationEventNamespace.RELEASE_BUNDLE_V2) {
            return BundleJfEvent.SubType.getAllTypesCodes();
        } else if (domain == BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL) {
            return BundleJfEventInternal.SubType.getAllTypesCodes();
        }
        // A namespace other than the two registered in the constructor is refused with an
        // exception instead of an empty set.
        throw new IllegalArgumentException(String.format("Unsupported domain for this validator: %s", domain));
    }

    @NonNull
    @Override
    protected SubscriptionValidationResult validateCriteria(@NonNull SubscriptionEventFilterModel eventFilter) {
        SubscriptionValidationResult validationResult = new SubscriptionValidationResult();
        Map<String, Object> criteriaMap = eventFilter.getCriteria();
        BundleJfEventSubscriptionFilterConfiguration filterConfiguration =
                objectMapper.convertValue(criteriaMap, BundleJfEventSubscriptionFilterConfiguration.class);
        // Empty criteria are added to the result as an error and also passed, wrapped in an
        // IllegalArgumentException, to the inherited parsing-exception handler with that same
        // result.
        if (isEmptyCriteria(filterConfiguration)) {
            String errorMessage = "bundles criteria cannot be empty.";
            validationResult.addError(errorMessage);
            handleCriteriaParsingException(validationResult, new IllegalArgumentException(errorMessage));
        }
        return validationResult;
    }

    @Override
    protected boolean isEmptyCriteria(@NonNull BundleJfEventSubscriptionFilterConfiguration configuration) {
        Map<String, Set<String>> selectedReleaseBundles = configuration.getSelectedReleaseBundles();
        // Empty only when the any-bundle flag is off and the selected map is null or has no
        // entries; flag false with an empty map is empty, flag true with a null map is not.
        return !configuration.isAnyReleaseBundle() && CollectionUtils.isEmpty(selectedReleaseBundles);
    }
}
