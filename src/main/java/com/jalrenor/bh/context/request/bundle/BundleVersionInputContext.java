/*
 * Collects the query parameters and headers of a version creation or update on top of the project
 * and repository keys; the name and version path parts are not included. Flags bind to false when
 * absent, conflict resolution defaults to "manual", and the creation time is stamped when the
 * object is built.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.converter.ToBundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.util.BundleConstants;

import jakarta.validation.constraints.Pattern;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Query and header values of a Release Bundle version creation or update; the name and version come in the body.
 */
@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionInputContext extends ProjectRepositoryBaseContext implements ToBundleVersionCreateContext {
    @QueryParam("async")
    private boolean async;

    @QueryParam("dry_run")
    private boolean dryRun;

    @QueryParam("fail_fast")
    private boolean failFast;

    /**
     * The pattern is case-insensitive and must match the whole value, so "Automatic" passes but
     * "auto" fails.
     */
    @QueryParam("conflict_resolution")
    @DefaultValue("manual")
    @Pattern(regexp = "(?i)automatic|manual", message = "Supported values for the 'conflict_resolution' parameter include {automatic, manual}")
    private String conflictResolution;

    @HeaderParam(BundleConstants.REQUEST_HEADER_CRYPTO_KEY_NAME)
    private String signingKeyName;

    @HeaderParam("User-Agent")
    private String userAgent;

    @NonNull
    @Builder.Default
    private Long createdMillis = Instant.now().toEpochMilli();
}
