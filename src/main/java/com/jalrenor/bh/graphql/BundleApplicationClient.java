package com.jalrenor.bh.graphql;

import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.graphql.base.BundleOneModelClient;
import com.jalrenor.bh.graphql.model.response.BundleApplicationBatchResponse;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Client for retrieving applications associated with release bundle packages.
 * <p>
 * This client executes OneModel GraphQL queries to find applications that are
 * linked to specific packages.
 */
@RequiredArgsConstructor
public class BundleApplicationClient {

  /**
   * The underlying OneModel GraphQL client for executing queries.
   */
  private final BundleOneModelClient oneModelClient;

  /**
   * Retrieves all applications that are associated with the provided releasable packages.
   * <p>
   * This method builds a batch GraphQL query to search for applications connected to
   * multiple packages in one request and returns nodes describing the matching
   * applications.
   *
   * @param releasables The list of {@link ReleasableRecord} objects to search applications for. Non-null.
   * @return The {@link BundleApplicationBatchResponse} containing the applications associated with the
   * provided releasables. Non-null.
   */
  @NonNull
  public BundleApplicationBatchResponse getApplicationsByPackages(@NonNull List<ReleasableRecord> releasables) {
    // Create a subquery for each package
    StringJoiner subQueries = new StringJoiner(",\n");
    // The loop index becomes the alias, so response key "A3" maps back to releasables.get(3). An
    // empty list still sends a query, with no subqueries.
    for (int i = 0; i < releasables.size(); i++) {
      // Each subquery's alias must be unique within the batch, or the response keys would collide.
      subQueries.add(buildSubQuery(releasables.get(i), i));
    }

    // The joined subqueries are passed as a format argument, not as the format string, so a '%' in
    // a package name is not reinterpreted.
    String query = buildMainQuery(subQueries);
    // Send the request and read the response
    byte[] responseRaw = oneModelClient.execute(query);
    // The response fields, such as displayName, are camelCase, hence the camelCase reader.
    return BundleJsonUtils.readCamelCase(responseRaw, BundleApplicationBatchResponse.class);
  }

  /**
   * Builds the main batched GraphQL query by embedding all subqueries.
   *
   * @param subQueries - A joined string of subqueries, one per package
   * @return A complete GraphQL query string
   */
  @NonNull
  private String buildMainQuery(@NonNull StringJoiner subQueries) {
    return String.format(APPLICATIONS_MAIN_QUERY, subQueries);
  }

  /**
   * Each subquery is prefixed with a fragment-friendly alias like `A0`, `A1`, etc.
   * The alias helps the response parser to map each result back to its original index.
   *
   * @param record - A single releasable record to turn into a GraphQL subquery
   * @param index  - The index of the record in the input list, used to create a stable alias
   * @return A subquery string for the given input record
   */
  @NonNull
  private String buildSubQuery(@NonNull ReleasableRecord record, int index) {
    // The arguments follow the template's placeholder order: alias, type, name, version. A null
    // field becomes the text "null" through String.valueOf.
    return String.format(APPLICATIONS_SUB_QUERY, getFragmentId(index),
        escapeGraphQlString(record.getPackageType()), escapeGraphQlString(record.getName()),
        escapeGraphQlString(record.getVersion()));
  }

  /**
   * Escapes a value so it can be embedded safely inside a quoted GraphQL string literal.
   *
   * @param value - The value to embed
   * @return The escaped string representation of the value
   */
  private static String escapeGraphQlString(Object value) {
    // Backslashes must be doubled before quotes are escaped, or the backslash added before each
    // quote would be doubled too. For example, a"b\c becomes a\"b\\c.
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Returns the alias used to prefix the subquery at the given index (A0, A1,...),
   * so the results can later be mapped back to their input.
   *
   * @param index - The subquery index
   * @return The fragment id
   */
  @NonNull
  public static String getFragmentId(int index) {
    // GraphQL names cannot start with a digit, so the letter prefix is required. The result must
    // match the keys read back from BundleApplicationBatchData.applications.
    return "A" + index;
  }

  /**
   * Constant fields
   * ---------------
   */

  /**
   * Template for constructing GraphQL subqueries in the APPLICATIONS query.
   * Each subquery searches for the applications related to a specific package version.
   */
  private static final String APPLICATIONS_SUB_QUERY =
      "%s: searchApplications( where: {\n" +
          "  hasPackageVersionWith: {\n" +
          "    type:\"%s\",\n" +
          "    name:\"%s\",\n" +
          "    version: \"%s\"\n" +
          "  }\n" +
          "}) {\n" +
          "  edges {\n" +
          "    node {\n" +
          "     key,\n" +
          "     displayName\n" +
          "    }\n" +
          "  }\n" +
          "}";

  /**
   * Main query for retrieving applications related to one or more packages in a single batch request.
   */
  private static final String APPLICATIONS_MAIN_QUERY =
      "{\n" +
          "  applications {\n" +
          "    %s\n" +
          "  }\n" +
          "}";
}
