/*
 * Request context for one extension of a bundle version. It inherits name, version, repository and
 * project from `BundleVersionBaseContext` and adds the extension name taken from the URL path.
 */
package com.jalrenor.bh.context.request.extension;

import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import java.beans.ConstructorProperties;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.PathParam;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("extension")))
public class BundleExtensionBaseContext extends BundleVersionBaseContext implements BundleExtensionContext {

    // Validation allows at most 128 characters. The first character must be a letter, digit or
    // underscore, and later ones may also be `-` or `.`. For example, "v1.2-rc" passes, while
    // ".cfg" and "-x" fail on their first character.
    @PathParam("extension")
    @Size(max = 128, message = "Extension name must be less than or equal to 128 characters")
    @Pattern(regexp = "^\\w[\\w\\-.]*$", message = "Extension name must begin with a {letter | _ | digit} and consist of {letters | _ | . | - | digits}")
    @NonNull
    private String extension;
}
