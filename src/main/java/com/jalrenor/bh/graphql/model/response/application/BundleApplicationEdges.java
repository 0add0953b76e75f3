package com.jalrenor.bh.graphql.model.response.application;

import java.util.List;

import lombok.Value;

/**
 * Represents a collection of application edges in a GraphQL response.
 * <p>
 * Immutable Lombok value class.
 * <p>
 * Example JSON:
 * <pre>{@code
 * {
 *   "edges": [ { ... } ]
 * }
 * }</pre>
 */
@Value
public class BundleApplicationEdges {

  /**
   * List of applications connected to a specific package.
   */
  List<BundleApplicationEdge> edges;
}
