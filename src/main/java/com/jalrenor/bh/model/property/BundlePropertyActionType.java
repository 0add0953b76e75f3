/*
 * Names the three operations that a property action can request.
 */
package com.jalrenor.bh.model.property;

public enum BundlePropertyActionType {

    ADD,
    REPLACE,
    DELETE
}
