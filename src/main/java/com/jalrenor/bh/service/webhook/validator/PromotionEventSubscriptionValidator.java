/*
 * Validates webhook subscriptions for the release bundle promotion namespace. It gives the base
 * validator the allowed promotion event type codes and checks that the criteria, once mapped into
 * a promotion filter configuration, name at least one environment and contain no null entry. Any
 * failure adds one combined error message to the result.
 */
package com.jalrenor.bh.service.webhook.validator;

import com.jalrenor.bh.service.webhook.event.PromotionEvent;
import com.jalrenor.bh.service.webhook.filter.config.PromotionEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.jfrog.jfevent.event.NotificationEventNamespace;
import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.jfrog.jfevent.model.SubscriptionValidationResult;
import org.jfrog.jfevent.service.validator.SubscriptionValidatorBase;
import org.springframework.util.CollectionUtils;

public class PromotionEventSubscriptionValidator extends SubscriptionValidatorBase<PromotionEventSubscriptionFilterConfiguration> {
    public PromotionEventSubscriptionValidator() {
        super(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION);
    }

    @NonNull
    protected Set<String> getExistingEventTypes(@NonNull NotificationEventNamespace domain) {
        // The domain argument is ignored, because the constructor registers only the promotion
        // namespace.
        return PromotionEvent.SubType.getAllTypesCodes();
    }

    @NonNull
    protected SubscriptionValidationResult validateCriteria(@NonNull SubscriptionEventFilterModel eventFilter) {
        SubscriptionValidationResult validationResult = new SubscriptionValidationResult();
        Map<String, Object> criteriaMap = eventFilter.getCriteria();
        PromotionEventSubscriptionFilterConfiguration filterConfiguration = objectMapper.convertValue(criteriaMap, PromotionEventSubscriptionFilterConfiguration.class);

        // Order matters: isEmptyCriteria runs first, so a null environment collection
        // short-circuits here instead of reaching the contains(null) call below. For example, []
        // fails on emptiness and ["prod", null] fails on the null check.
        if (isEmptyCriteria(filterConfiguration) || isSelectedEnvironmentContainsNull(filterConfiguration)) {
            String errorMessage = "promotion criteria cannot be empty or contains null value.";
            validationResult.addError(errorMessage);

            handleCriteriaParsingException(validationResult, new IllegalArgumentException(errorMessage));
        }

        return validationResult;
    }

    @Override
    protected boolean isEmptyCriteria(@NonNull PromotionEventSubscriptionFilterConfiguration configuration) {
        return CollectionUtils.isEmpty(configuration.getSelectedEnvironments());
    }

    private boolean isSelectedEnvironmentContainsNull(@NonNull PromotionEventSubscriptionFilterConfiguration configuration) {
        // This is only reached when the collection is non-null and non-empty, because of the
        // short-circuit in validateCriteria.
        return configuration.getSelectedEnvironments().contains(null);
    }
}
