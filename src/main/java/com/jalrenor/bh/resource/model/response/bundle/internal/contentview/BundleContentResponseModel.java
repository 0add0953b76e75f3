/*
 * Immutable response holding package group records and a total. Fields serialize in snake_case,
 * and total is a separate value that is not computed from the list here.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.dao.record.BundlePackageGroupRecord;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
@Jacksonized
public class BundleContentResponseModel {
  List<BundlePackageGroupRecord> packages;
  long total;

}
