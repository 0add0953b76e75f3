/*
 * Adds a settable signing key name to a project context, with a non-null setter parameter.
 */
package com.jalrenor.bh.context;

import lombok.NonNull;

public interface SigningKeyContext extends ProjectContext {
    String getSigningKeyName();
    void setSigningKeyName(@NonNull String signingKeyName);
}
