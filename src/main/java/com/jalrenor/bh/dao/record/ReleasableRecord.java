/*
 * Immutable value holding one releasable artifact's stored fields, built through Lombok's builder,
 * which offers no toBuilder copy.
 */
package com.jalrenor.bh.dao.record;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class ReleasableRecord {
    long id;
    String name;
    String version;
    String packageType;
    String sourceRepoKey;
    String sha256;
    String path;
    String pathAndName;
    long size;
    List<Integer> sourceIds;
}
