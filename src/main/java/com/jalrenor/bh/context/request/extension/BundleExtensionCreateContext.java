/*
 * Request context for creating an extension. It adds a persistence flag from the query string and
 * a signing key name from a request header to the extension base context.
 */
package com.jalrenor.bh.context.request.extension;

import com.jalrenor.bh.context.SigningKeyContext;

import java.beans.ConstructorProperties;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"persistent", "signingKeyName"})))
public class BundleExtensionCreateContext extends BundleExtensionBaseContext implements SigningKeyContext {

    // When the query parameter is absent or the no-args constructor is used, this stays at the
    // boolean default of false.
    @QueryParam("persistent")
    private boolean persistent;

    @HeaderParam("X-JFrog-Signing-Key-Name")
    private String signingKeyName;

    // This is the only setter declared for this class's own fields, and it rejects null.
    // `persistent` can only be set through the constructor or builder.
    @Override
    public void setSigningKeyName(@NonNull String signingKeyName) {
        this.signingKeyName = signingKeyName;
    }
}
