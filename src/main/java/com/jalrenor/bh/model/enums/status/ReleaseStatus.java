/*
 * Three release statuses, PRE_RELEASE, RELEASED and TRUSTED_RELEASE, with no extra behavior.
 */
package com.jalrenor.bh.model.enums.status;

public enum ReleaseStatus {
    PRE_RELEASE,
    RELEASED,
    TRUSTED_RELEASE;
}
