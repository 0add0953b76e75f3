// Stand-in for the maker's event library type org.jfrog.jfevent.event.AbstractEvent.
package org.jfrog.jfevent.event;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

@Getter
public abstract class AbstractEvent<P extends NotificationPayload> implements NotificationEvent<P> {
    private final NotificationEventType eventType;
    private final NotificationEventNamespace namespace;
    @Getter(lombok.AccessLevel.NONE)
    private final AbstractSubscriptionFilterStrategy<P> filterStrategy;
    @Setter
    private String projectKey;

    protected AbstractEvent(NotificationEventType eventType, NotificationEventNamespace namespace,
                            AbstractSubscriptionFilterStrategy<P> filterStrategy) {
        this.eventType = eventType;
        this.namespace = namespace;
        this.filterStrategy = filterStrategy;
    }

    @Override
    public boolean matches(Map<String, Object> filterConfiguration) {
        return filterStrategy.matches(filterConfiguration, getPayload());
    }
}
