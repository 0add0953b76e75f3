/*
 * Joins the project key and repository key accessors into one type.
 */
package com.jalrenor.bh.context;

public interface ProjectRepositoryContext extends ProjectContext, RepositoryContext {
}
