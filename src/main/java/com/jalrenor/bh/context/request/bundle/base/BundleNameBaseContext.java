/*
 * Adds the Release Bundle name path segment to the project and repository keys, and the version
 * contexts build on this class.
 */
package com.jalrenor.bh.context.request.bundle.base;

import com.jalrenor.bh.context.BundleNameContext;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.PathParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleNameBaseContext extends ProjectRepositoryBaseContext implements BundleNameContext {
    @PathParam("name")
    @Size(max = 255, message = "Release Bundle name must be less than or equal to 255 characters")
    @Pattern(regexp = "^\\w[\\w\\-.]*$", message = "Release Bundle name must begin with a {letter | _ | digit} and consist of {letters | _ | . | - | digits}")
    @NonNull
    private String releaseBundleName;
}
