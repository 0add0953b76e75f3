/*
 * Contract for content-view source models reporting which kind of source they describe.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base;

import com.jalrenor.bh.model.enums.type.BundleSourceType;

public interface BundleSourceModel {
  BundleSourceType getSourceType();
}
