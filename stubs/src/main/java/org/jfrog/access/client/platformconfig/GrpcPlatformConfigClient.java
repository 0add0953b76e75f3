// Stand-in for the maker's access client library type org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient; the host implements it.
package org.jfrog.access.client.platformconfig;

import java.util.Optional;
import java.util.function.UnaryOperator;

public interface GrpcPlatformConfigClient {

    <T> Optional<T> getConfig(String key, Class<T> type);

    // Replaces the config stored under key by updater(old config, or null when none)
    <T> void updateConfig(String key, UnaryOperator<T> updater, Class<T> type, boolean force);
}
