/*
 * Holds a settable repository key that the bundle context interfaces build on.
 */
package com.jalrenor.bh.context;

public interface RepositoryContext {
    String getRepositoryKey();
    void setRepositoryKey(String repositoryKey);
}
