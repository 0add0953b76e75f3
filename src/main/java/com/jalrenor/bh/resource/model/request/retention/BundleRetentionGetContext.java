/*
 * Maps a retention lookup's path and query parameters onto a context object with Bean Validation
 * constraints for the bundle name, paging and sort field. Sort field and direction are turned into
 * values ready for use in ordering, and the repository key is computed from the context instead of
 * being stored.
 */
package com.jalrenor.bh.resource.model.request.retention;

import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOption;
import com.jalrenor.bh.util.BundleProjectUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class BundleRetentionGetContext implements ProjectContext, BundleNameContext{

  /**
   * Must start with a letter, digit or underscore and stay within 255 characters, so
   * "my-bundle.v2" passes and "-bundle" fails.
   */
  @PathParam("name")
  @Size(max = 255, message = "Release Bundle name must be less than or equal to 255 characters")
  @Pattern(regexp = "^\\w[\\w\\-.]*$", message = "Release Bundle name must begin with a {letter | _ | digit} and consist of {letters | _ | . | - | digits}")
  @NonNull
  private String releaseBundleName;
  @DefaultValue("default")
  @QueryParam("project")
  @Setter
  private String projectKey;
  @QueryParam("order_by")
  @DefaultValue("created")
  @Pattern(regexp = "created", message = "Supported value for the 'order_by' parameter created}")
  private String orderBy;
  @QueryParam("order_asc")
  private boolean orderAsc = true;
  /**
   * Page size defaults to 10 and must lie in 1..1000.
   */
  @QueryParam("limit")
  @DefaultValue("10")
  @Positive(message = "The 'limit' parameter must be a positive number")
  @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
  private Integer limit;
  /**
   * Defaults to 0 and may not be negative.
   */
  @QueryParam("offset")
  @DefaultValue("0")
  @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
  private Integer offset;

  public @NonNull BundleSortOption getOrderBy() {
    // Turns the raw string, which the pattern limits to "created", into a sort option.
    return BundleSortOption.resolve(orderBy);
  }

  public @NonNull String getOrderDir() {
    // The text starts with a space, so appending it to a column name gives, for example, "created
    // DESC".
    return orderAsc ? " ASC" : " DESC";
  }

  @Override
  public @NonNull String getRepositoryKey() {
    // Worked out from this context on each call, which is why the setter below rejects any value.
    return BundleProjectUtils.resolveBundleRepoKey(this);
  }


  @Override
  public void setRepositoryKey(String repositoryKey) {
    // Any attempt to set the key fails.
    throw new UnsupportedOperationException(
      "Bundle retention context does not support repository key parameter"
    );
  }
}
