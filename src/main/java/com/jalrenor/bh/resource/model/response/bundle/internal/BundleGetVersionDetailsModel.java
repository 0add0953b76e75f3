/*
 * Immutable response model for a bundle version's details, built through a Lombok builder and
 * written by Jackson with snake_case property names, so createdBy becomes created_by.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.environment.BundleAuditEvent;
import com.jalrenor.bh.resource.model.response.bundle.ReceivedInfo;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleGetVersionDetailsModel {
  String created;
  String createdBy;
  BundleAuditEvent latestEvent;
  String lastUpdate;
  String signingKeyName;
  /**
   * Primitive fields like this one and draft are always serialized, and are 0 or false when the
   * builder never sets them.
   */
  long totalBytes;
  String releaseStatus;
  boolean draft;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  String tag;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  String currentPromotionEnvironment;

  /**
   * Left out of the JSON both when null and when the list is empty.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  List<String> existingPromotedEnvironments;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  ReceivedInfo receivedInfo;
}
