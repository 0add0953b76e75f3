/*
 * Two owner kinds, APPLICATION and UNKNOWN, carrying no extra behavior.
 */
package com.jalrenor.bh.model.enums.type;

public enum BundleOwnerType {
    APPLICATION,
    UNKNOWN
}
