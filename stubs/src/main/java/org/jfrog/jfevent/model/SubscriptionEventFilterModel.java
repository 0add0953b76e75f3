// Stand-in for the maker's event library type org.jfrog.jfevent.model.SubscriptionEventFilterModel: a subscription's filter.
package org.jfrog.jfevent.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SubscriptionEventFilterModel {
    // namespace code
    String domain;
    // event type codes
    List<String> eventTypes;
    Map<String, Object> criteria;
}
