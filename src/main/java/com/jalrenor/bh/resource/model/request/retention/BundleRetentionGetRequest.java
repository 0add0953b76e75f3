package com.jalrenor.bh.resource.model.request.retention;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.enums.status.EventStatus;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Request object for retrieving release bundles based on retention filters.
 */
@SuperBuilder
@Jacksonized
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleRetentionGetRequest {
  /**
   * Return only bundles created before this timestamp.
   */
  @NotNull(message = "{created_before} cannot be null")
  private Long createdBefore;

  /**
   * Optional list of promotion event statuses to match.
   */
  private List<EventStatus> promotionStatuses;

  /**
   * Optional promoted environments to exclude.
   */
  private List<String> excludePromotedEnvironments;

  /**
   * Return the ordinals of the requested promotion statuses.
   *
   * @return status ordinal list, never {@code null}
   */
  @NonNull
  public List<Integer> getPromotionStatusOrdinals() {
    // Ordinals follow EventStatus declaration order, so reordering the enum changes which statuses
    // match. A null list yields an empty list; a null element throws NullPointerException.
    return Optional.ofNullable(promotionStatuses)
        .map(statuses -> statuses.stream().map(EventStatus::ordinal).collect(Collectors.toList()))
        .orElseGet(List::of);
  }
}
