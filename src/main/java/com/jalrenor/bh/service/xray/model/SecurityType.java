/*
 * Three security types, one of which marks checks not applicable.
 */
package com.jalrenor.bh.service.xray.model;

public enum SecurityType {
    UNIFIED_POLICY,
    XRAY,
    NOT_APPLICABLE,
}
