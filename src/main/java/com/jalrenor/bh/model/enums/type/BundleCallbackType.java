/*
 * Gives the two callback kinds that BundleCallbackDescriptor reads into its type field.
 */
package com.jalrenor.bh.model.enums.type;

public enum BundleCallbackType {
    APPROVAL,
    REJECTION,
}
