// Stand-in for the maker's event library type org.jfrog.jfevent.service.filter.EventFilterConfiguration (a marker).
package org.jfrog.jfevent.service.filter;

public interface EventFilterConfiguration {
}
