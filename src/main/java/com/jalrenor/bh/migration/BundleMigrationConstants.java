/*
 * Legacy manifest file, media and predicate-type constants for bundle formats that predate the
 * Release Lifecycle migration.
 */
package com.jalrenor.bh.migration;

import lombok.experimental.UtilityClass;

/**
 * Define legacy constants needs before Release Lifecycle migration profile.
 */
@UtilityClass
public class BundleMigrationConstants {
  
  public static final String BUNDLE_MANIFEST_EXT_V1 = ".evd";
  /**
   * Yields "release-bundle.evd".
   */
  public static final String BUNDLE_MANIFEST_NAME_V1 = "release-bundle" + BUNDLE_MANIFEST_EXT_V1;
  public static final String BUNDLE_MANIFEST_TYPE_V1 = "application/vnd.com.jfrog.evidence+json";
  
  public static final String ENVELOPE_PAYLOAD_TYPE_V1 = "https://jalrenor.com/evidence/v1";
  
  public static final String BUNDLE_PREDICATE_TYPE_V2 = "https://jalrenor.com/release-bundle/v1";
  public static final String BUNDLE_PROMOTION_PREDICATE_TYPE_V2 = "https://jalrenor.com/promotion/v1";
  
  /**
   * Appends the V1 extension, giving ".json.evd" and the name "release-bundle.json.evd", so the
   * latest name still ends with ".evd".
   */
  public static final String BUNDLE_MANIFEST_EXT_LATEST = ".json" +
      BUNDLE_MANIFEST_EXT_V1;
  public static final String BUNDLE_MANIFEST_NAME_LATEST = "release-bundle" + BUNDLE_MANIFEST_EXT_LATEST;
}
