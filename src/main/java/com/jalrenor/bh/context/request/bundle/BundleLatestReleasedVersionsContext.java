/*
 * Adds no fields to its base context. It only gives this request a type of its own, with a builder
 * and a no-argument constructor.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
public class BundleLatestReleasedVersionsContext extends ProjectRepositoryBaseContext {
}
