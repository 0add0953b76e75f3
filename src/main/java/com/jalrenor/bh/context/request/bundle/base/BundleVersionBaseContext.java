/*
 * Identifies a Release Bundle version by adding the version path segment, the User-Agent header
 * and a creation time to the name context. The contexts for creation, deletion, copying, evidence
 * and promotions inherit these fields. fromRepoPath builds one from a slash-separated repository
 * path.
 */
package com.jalrenor.bh.context.request.bundle.base;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.converter.FormatCreatedDateTime;
import com.jalrenor.bh.context.converter.ToBundleExtensionCreateWithKeyContext;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PathParam;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionBaseContext extends BundleNameBaseContext implements BundleVersionContext, FormatCreatedDateTime,
        ToBundleExtensionCreateWithKeyContext {
    @PathParam("version")
    @NonNull
    private String releaseBundleVersion;

    @Setter
    @HeaderParam("User-Agent")
    private String userAgent;

    /**
     * Each build stamps the current epoch millis unless the builder is given a value, and the
     * setter can replace it later.
     */
    @Setter
    @Builder.Default
    private Long createdMillis = Instant.now().toEpochMilli();

    /**
     * @param repoPath a path of the form {@code <repository>/<name>/<version>[/...]}
     */
    @NonNull
    public static BundleVersionBaseContext fromRepoPath(@NonNull String repoPath) {
        // "r/n/1/x" gives r, n and 1. With fewer than three segments, parts[2] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = repoPath.split("/");
        return builder().repositoryKey(parts[0]).releaseBundleName(parts[1]).releaseBundleVersion(parts[2]).build();
    }
}
