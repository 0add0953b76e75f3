// Stand-in for the maker's event-store client library type org.jfrog.event.client.model.EventFilterData.
package org.jfrog.event.client.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventFilterData {
    // namespace code
    String domainId;
    // event type codes
    List<String> eventTypes;
    Map<String, Object> filterConfiguration;
}
