// Stand-in for the maker's access client library type org.jfrog.access.client.platformconfig.ConfigurationModel (a marker).
package org.jfrog.access.client.platformconfig;

public interface ConfigurationModel {
}
