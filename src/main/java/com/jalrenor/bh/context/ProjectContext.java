/*
 * Holds a settable project key that the other context interfaces combine with.
 */
package com.jalrenor.bh.context;

public interface ProjectContext {
    String getProjectKey();
    void setProjectKey(String projectKey);
}
