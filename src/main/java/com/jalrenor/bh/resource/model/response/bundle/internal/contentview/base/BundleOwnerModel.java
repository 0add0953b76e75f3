/*
 * Contract for content-view models reporting an owner type and an integer level.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base;

import com.jalrenor.bh.model.enums.type.BundleOwnerType;

public interface BundleOwnerModel {
  BundleOwnerType getOwnerType();
  int getLevel();
}
