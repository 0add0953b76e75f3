// Stand-in for the maker's event library type org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy.
package org.jfrog.jfevent.service.filter;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.lang.reflect.Executable;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Set;

import org.jfrog.jfevent.model.payload.NotificationPayload;
import org.springframework.util.AntPathMatcher;

public abstract class AbstractSubscriptionFilterStrategy<P extends NotificationPayload> {
    // Maps filter criteria onto the (Lombok @Value @Builder) filter configurations through their all-args constructor
    public static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .annotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public String findImplicitPropertyName(AnnotatedMember member) {
                    if (member instanceof AnnotatedParameter param
                            && param.getOwner().getAnnotated() instanceof Executable executable) {
                        Parameter parameter = executable.getParameters()[param.getIndex()];
                        return parameter.isNamePresent() ? parameter.getName() : null;
                    }
                    return super.findImplicitPropertyName(member);
                }
            })
            .visibility(PropertyAccessor.CREATOR, Visibility.ANY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    // Whether a subscription with this filter configuration (nullable) receives an event with this payload
    public abstract boolean matches(Map<String, Object> filterConfig, P payload);

    // True when value matches one of the include patterns and none of the exclude patterns (Ant style: *, **, ?)
    protected boolean matchesIncludesExcludePatterns(String value, Set<String> includes, Set<String> excludes) {
        return value != null
                && includes.stream().anyMatch(pattern -> PATH_MATCHER.match(pattern, value))
                && excludes.stream().noneMatch(pattern -> PATH_MATCHER.match(pattern, value));
    }
}
