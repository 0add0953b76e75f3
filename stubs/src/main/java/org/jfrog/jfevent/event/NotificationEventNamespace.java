// Stand-in for the maker's event library type org.jfrog.jfevent.event.NotificationEventNamespace (an event domain).
package org.jfrog.jfevent.event;

public interface NotificationEventNamespace {

    String getCode();
}
