package com.jalrenor.bh.graphql.model.response.application;

import lombok.Value;

/**
 * Represents a single edge in a GraphQL applications response.
 * <p>
 * Immutable Lombok value class.
 * <p>
 * Example JSON:
 * <pre>{@code
 * {
 *   "node": { ... }
 * }
 * }</pre>
 */
@Value
public class BundleApplicationEdge {

  /**
   * The actual application node containing details.
   */
  BundleApplicationNode node;
}
