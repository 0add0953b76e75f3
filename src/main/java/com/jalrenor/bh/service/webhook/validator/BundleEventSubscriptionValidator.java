/*
 * Validates webhook subscriptions for two namespaces: the public release bundle namespace and its
 * internal counterpart. It gives the base validator the event type codes allowed in each namespace
 * and checks the filter criteria. Before checking, it converts the raw criteria map into a typed
 * bundle filter configuration with the inherited objectMapper. A criteria map is rejected only
 * when it neither selects any release bundle nor names specific bundles.
 */
package com.jalrenor.bh.service.webhook.validator;

import com.jalrenor.bh.service.webhook.event.BundleEvent;
import com.jalrenor.bh.service.webhook.event.BundleEventInternal;
import com.jalrenor.bh.service.webhook.filter.config.BundleEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.jfrog.jfevent.event.NotificationEventNamespace;
import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.jfrog.jfevent.model.SubscriptionValidationResult;
import org.jfrog.jfevent.service.validator.SubscriptionValidatorBase;
import org.springframework.util.CollectionUtils;

public class BundleEventSubscriptionValidator extends SubscriptionValidatorBase<BundleEventSubscriptionFilterConfiguration> {
    public BundleEventSubscriptionValidator() {
        super(
                BundleNotificationEventNamespace.RELEASE_BUNDLE_V2,
                BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL);
    }

    @NonNull
    protected Set<String> getExistingEventTypes(@NonNull NotificationEventNamespace domain) throws IllegalArgumentException {
        // Namespaces are compared by reference, so only these two exact constants are matched; any
        // other namespace falls through to the exception.
        if (domain == BundleNotificationEventNamespace.RELEASE_BUNDLE_V2) {
            return BundleEvent.SubType.getAllTypesCodes();
        } else if (domain == BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL) {
            // The internal namespace has its own event type codes, separate from those of the
            // public bundle events.
            return BundleEventInternal.SubType.getAllTypesCodes();
        }

        throw new IllegalArgumentException(String.format("Unsupported domain for this validator: %s", domain));
    }

    @NonNull
    protected SubscriptionValidationResult validateCriteria(@NonNull SubscriptionEventFilterModel eventFilter) {
        SubscriptionValidationResult validationResult = new SubscriptionValidationResult();
        Map<String, Object> criteriaMap = eventFilter.getCriteria();

        // The raw map from the subscription is converted into the typed configuration so that the
        // emptiness check can read its fields.
        BundleEventSubscriptionFilterConfiguration filterConfiguration = objectMapper.convertValue(criteriaMap, BundleEventSubscriptionFilterConfiguration.class);

        if (isEmptyCriteria(filterConfiguration)) {
            String errorMessage = "bundles criteria cannot be empty.";
            validationResult.addError(errorMessage);

            // The same message is both added to the result and passed as an
            // IllegalArgumentException to the inherited handler.
            handleCriteriaParsingException(validationResult, new IllegalArgumentException(errorMessage));
        }

        return validationResult;
    }

    @Override
    protected boolean isEmptyCriteria(@NonNull BundleEventSubscriptionFilterConfiguration configuration) {
        Map<String, Set<String>> selectedReleaseBundles = configuration.getSelectedReleaseBundles();
        // CollectionUtils.isEmpty treats a null map and an empty map alike. For example,
        // anyReleaseBundle false with no selected bundles counts as empty. anyReleaseBundle true
        // is accepted even with no bundles listed.
        return !configuration.isAnyReleaseBundle() && CollectionUtils.isEmpty(selectedReleaseBundles);
    }
}
