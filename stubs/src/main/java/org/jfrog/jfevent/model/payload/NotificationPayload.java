// Stand-in for the maker's event library type org.jfrog.jfevent.model.payload.NotificationPayload (a marker).
package org.jfrog.jfevent.model.payload;

public interface NotificationPayload {
}
