// Stand-in for the maker's event library type org.jfrog.jfevent.event.NotificationEvent: what the host publishes.
package org.jfrog.jfevent.event;

import java.util.Map;

import org.jfrog.jfevent.model.payload.NotificationPayload;

public interface NotificationEvent<P extends NotificationPayload> {

    NotificationEventType getEventType();

    NotificationEventNamespace getNamespace();

    String getProjectKey();

    P getPayload();

    // Whether a subscription with this filter configuration (nullable) receives the event
    boolean matches(Map<String, Object> filterConfiguration);
}
