// Stand-in for the maker's event library type org.jfrog.jfevent.service.validator.SubscriptionValidatorBase.
package org.jfrog.jfevent.service.validator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.jfevent.event.NotificationEventNamespace;
import org.jfrog.jfevent.model.SubscriptionEventFilterModel;
import org.jfrog.jfevent.model.SubscriptionValidationResult;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

@Slf4j
public abstract class SubscriptionValidatorBase<C> {
    protected final ObjectMapper objectMapper = AbstractSubscriptionFilterStrategy.OBJECT_MAPPER;
    // the domains it validates (the host picks the validator of a subscription's domain by them)
    @Getter
    private final List<NotificationEventNamespace> namespaces;

    protected SubscriptionValidatorBase(NotificationEventNamespace... namespaces) {
        this.namespaces = List.of(namespaces);
    }

    // Checks the filter's domain and event types against this validator's namespaces, then its criteria
    public SubscriptionValidationResult validate(SubscriptionEventFilterModel eventFilter) {
        SubscriptionValidationResult result = new SubscriptionValidationResult();
        Optional<NotificationEventNamespace> domain = namespaces.stream()
                .filter(namespace -> namespace.getCode().equals(eventFilter.getDomain()))
                .findFirst();
        if (domain.isEmpty()) {
            result.addError("Unsupported domain: " + eventFilter.getDomain());
            return result;
        }
        Set<String> existingEventTypes = getExistingEventTypes(domain.get());
        Optional.ofNullable(eventFilter.getEventTypes()).orElseGet(List::of).stream()
                .filter(eventType -> !existingEventTypes.contains(eventType))
                .forEach(eventType -> result.addError("Unsupported event type: " + eventType));
        try {
            validateCriteria(eventFilter).getErrors().forEach(result::addError);
        } catch (IllegalArgumentException e) {
            handleCriteriaParsingException(result, e);
        }
        return result;
    }

    protected void handleCriteriaParsingException(SubscriptionValidationResult result, Exception e) {
        log.debug("Invalid subscription criteria: {}", e.getMessage());
        if (!result.getErrors().contains(e.getMessage())) {
            result.addError("Invalid criteria: " + e.getMessage());
        }
    }

    protected abstract Set<String> getExistingEventTypes(NotificationEventNamespace domain) throws IllegalArgumentException;

    protected abstract SubscriptionValidationResult validateCriteria(SubscriptionEventFilterModel eventFilter);

    protected abstract boolean isEmptyCriteria(C configuration);
}
