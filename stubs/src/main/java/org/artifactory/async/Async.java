package org.artifactory.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Stand-in for the maker's @Async: marks a method that the host's context runs asynchronously
// (Spring's @EnableAsync(annotation = Async.class)).
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Async {
}
