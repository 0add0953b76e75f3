/*
 * Builds an audit creation context by merging the bundle name and version from a
 * CreateAuditRequest with this object's own repository key, project key and creation timestamp.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.RepositoryContext;
import com.jalrenor.bh.context.request.audit.AuditCreateContext;
import com.jalrenor.bh.resource.model.request.audit.CreateAuditRequest;

import lombok.NonNull;

public interface ToAuditCreateContext extends RepositoryContext, ProjectContext {
    @NonNull
    Long getCreatedMillis();

    @NonNull
    default AuditCreateContext toAuditCreateContext(@NonNull CreateAuditRequest request) {
        // The request supplies only name and version, and the timestamp is passed explicitly, so
        // the builder's current-time default is not used.
        return AuditCreateContext.builder()
                .releaseBundleName(request.getReleaseBundleName())
                .releaseBundleVersion(request.getReleaseBundleVersion())
                .createdMillis(getCreatedMillis())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .build();
    }
}
