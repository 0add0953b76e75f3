/*
 * Root of the request contexts: project and repository keys bound from the query, both optional
 * and changeable through setters.
 */
package com.jalrenor.bh.context.request.bundle.base;

import com.jalrenor.bh.context.ProjectRepositoryContext;

import jakarta.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ProjectRepositoryBaseContext implements ProjectRepositoryContext {
    @QueryParam("project")
    private String projectKey;

    @QueryParam("repository_key")
    private String repositoryKey;
}
