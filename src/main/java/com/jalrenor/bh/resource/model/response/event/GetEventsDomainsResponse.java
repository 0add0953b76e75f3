/*
 * Wraps a list of event domain descriptions for a JSON response. Incoming JSON goes to the nested
 * builder, whose build() hands the collected list to the constructor, and callers read it back
 * through the generated getter.
 */
package com.jalrenor.bh.resource.model.response.event;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetEventsDomainsResponse.GetEventsDomainsResponseBuilderImpl.class)
public class GetEventsDomainsResponse {
    /**
     * Under snake_case naming, this field appears in JSON as "events_domains".
     */
    private final List<BundleEventDomainInfo> eventsDomains;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class GetEventsDomainsResponseBuilderImpl extends GetEventsDomainsResponseBuilder<GetEventsDomainsResponse, GetEventsDomainsResponseBuilderImpl> {
        @Override
        public GetEventsDomainsResponse build() {
            // Builds the response by passing this builder to the constructor that @SuperBuilder
            // generates.
            return new GetEventsDomainsResponse(this);
        }
    }
}
