/*
 * Three outcomes of a bundle policy decision: allow, deny, error.
 */
package com.jalrenor.bh.service.xray.model;

public enum BundlePolicyDecision {
    ALLOW, DENY, ERROR
}
