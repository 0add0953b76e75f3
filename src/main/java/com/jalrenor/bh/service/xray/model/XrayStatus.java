/*
 * Six status values, from in progress and not indexed to allowed.
 */
package com.jalrenor.bh.service.xray.model;

public enum XrayStatus {
    IN_PROGRESS, NOT_INDEXED, BLOCKED, NOT_FOUND_IN_ARTIFACTORY, NOT_MARKED_FOR_INDEX, ALLOWED
}
