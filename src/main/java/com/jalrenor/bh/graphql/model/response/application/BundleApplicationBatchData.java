package com.jalrenor.bh.graphql.model.response.application;

import java.util.Map;

import lombok.Value;

/**
 * Represents the "data" section of a GraphQL response for OneModel applications query.
 * <p>
 * This class is mapped from the JSON response {@code data} field in the OneModel applications query.
 * The keys in the {@code applications} map typically look like {@code Ax}, where {@code x} is the input index.
 * </p>
 * <p>
 * Example JSON:
 * <pre>{@code
 * {
 *   "data": {
 *     "applications": {
 *       "A0": {
 *         "edges": [ ... ]
 *       },
 *       "A1": {
 *         "edges": [ ... ]
 *       }
 *     }
 *   }
 * }
 * }</pre>
 * <p>
 * Immutable Lombok value class.
 */
@Value
public class BundleApplicationBatchData {

  /**
   * Maps a key of the form "Ax" (where x is the input index) to its corresponding
   * application edges. Each entry contains all applications linked to that input.
   */
  Map<String, BundleApplicationEdges> applications;
}
