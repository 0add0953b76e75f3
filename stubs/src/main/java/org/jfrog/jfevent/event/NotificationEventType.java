// Stand-in for the maker's event library type org.jfrog.jfevent.event.NotificationEventType (an event's sub type).
package org.jfrog.jfevent.event;

public interface NotificationEventType {

    String getCode();
}
