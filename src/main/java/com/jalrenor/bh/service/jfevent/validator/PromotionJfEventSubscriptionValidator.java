/*
 * Checks subscriptions to release bundle promotion events, which use a single namespace, by giving
 * the base validator the promotion event-type codes and a criteria check. The criteria map is
 * converted into the promotion filter configuration through the inherited object mapper and is
 * rejected when it names no environments.
 */
package com.jalrenor.bh.service.jfevent.validator;

import com.jalrenor.bh.service.jfevent.event.PromotionJfEvent;
import com.jalrenor.bh.service.jfevent.filter.config.PromotionJfEventSubscriptionFilterConfiguration;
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
 * Validates subscription event types and criteria for Promotion events.
 */
public class PromotionJfEventSubscriptionValidator extends SubscriptionValidatorBase<PromotionJfEventSubscriptionFilterConfiguration> {

    public PromotionJfEventSubscriptionValidator() {
        super(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION);
    }

    @NonNull
    @Override
    protected Set<String> getExistingEventTypes(@NonNull NotificationEventNamespace domain) {
        // The domain is not inspected, since the constructor registers only the promotion
        // namespace.
        return PromotionJfEvent.SubType.getAllTypesCodes();
    }

    @NonNull
    @Override
    protected SubscriptionValidationResult validateCriteria(@NonNull SubscriptionEventFilterModel eventFilter) {
        SubscriptionValidationResult validationResult = new SubscriptionValidationResult();
        Map<String, Object> criteriaMap = eventFilter.getCriteria();
        PromotionJfEventSubscriptionFilterConfiguration filterConfiguration =
                objectMapper.convertValue(criteriaMap, PromotionJfEventSubscriptionFilterConfiguration.class);
        // An empty selection is added to the result as an error and also handed, as an
        // IllegalArgumentException, to the inherited parsing-exception handler.
        if (isEmptyCriteria(filterConfiguration)) {
            String errorMessage = "promotion criteria cannot be empty.";
            validationResult.addError(errorMessage);
            handleCriteriaParsingException(validationResult, new IllegalArgumentException(errorMessage));
        }
        return validationResult;
    }

    @Override
    protected boolean isEmptyCriteria(@NonNull PromotionJfEventSubscriptionFilterConfiguration configuration) {
        // There is no any-environment option here, so a null or empty environment collection
        // always counts as empty.
        return CollectionUtils.isEmpty(configuration.getSelectedEnvironments());
    }
}
