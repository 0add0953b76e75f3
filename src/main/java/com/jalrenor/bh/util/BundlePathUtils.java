/*
 * Builds and takes apart slash-separated repository paths for release bundles and their artifacts,
 * manifests, extensions, promotions and build info. Builders join a repository key, bundle name
 * and version with "/" and add fixed segments such as "artifacts", "builds", "extensions" or a
 * manifest file name, with many reusing buildBundleVersionPath as the shared prefix. Parsers cut a
 * path at its first slash, last slash or nth slash, or match one of three manifest file-name
 * patterns to pull out a promotion timestamp or a distribution service id. Every method is static,
 * and no state is kept beyond the compiled patterns.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.type.BundleCallbackType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;

import jakarta.annotation.Nullable;

import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public final class BundlePathUtils {

  public static final String BUNDLE_ARTIFACTS_DIR_NAME = "artifacts";
  public static final Pattern BUNDLE_MANIFEST_FILE_NAME_PATTERN = Pattern.compile(".+/release-bundle\\.json\\.evd$");
  /**
   * Group 1 captures the digits of the promotion creation time, so
   * "repo/b/1.0/promotion-123.json.evd" yields "123"; the name is produced by
   * buildPromotionManifestName.
   */
  public static final Pattern PROMOTION_MANIFEST_FILE_NAME_PATTERN = Pattern.compile(".+/promotion-(\\d+)\\.json\\.evd$");
  /**
   * Group 1 captures the word@word service id, and an optional "-digits" suffix is matched but not
   * captured, so ".../distribution-abc@def-2.json.evd" yields "abc@def".
   */
  public static final Pattern DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN = Pattern.compile(".+/distribution-(\\w+@\\w+)(?:-\\d+)?\\.json\\.evd$");

  @NonNull
  public static String getPathWithoutRepo(@NonNull String repoPath) {
    // With no slash, indexOf gives -1 and beginIndex 0, so the whole input comes back; "repo/a/b"
    // gives "a/b".
    int beginIndex = repoPath.indexOf("/") + 1;
    return repoPath.substring(beginIndex);
  }

  @NonNull
  public static String getRepo(@NonNull String repoPath) {
    // With no slash, endIndex is -1 and substring throws StringIndexOutOfBoundsException, so the
    // input must contain at least one slash after the repository key.
    int endIndex = repoPath.indexOf("/");
    return repoPath.substring(0, endIndex);
  }

  public static boolean isLatestDockerTag(@NonNull String repoPath) {
    // A path with fewer than two slashes cannot hold a repository, a tag directory and a file, so
    // "repo/manifest.json" is rejected here.
    if (StringUtils.countMatches(repoPath, "/") < 2) {
      return false;
    }
    // Extract only the last bit in casing this is docker
    final String filename = getPathTail(repoPath);
    if (!isDockerMetadataFile(filename)) {
      return false;
    }

    // Checks if the last part of the path is 'latest' and not some version named 'latest'.
    final String path = splitPathFromName(repoPath);
    // For "repo/img/latest/manifest.json", splitPathFromName gives "repo/img/latest" and its tail
    // is "latest", so the result is true.
    final String lastDirectory = getPathTail(path);
    return "latest".equals(lastDirectory);
  }

  /**
   * Only these two exact file names count; any other file under a "latest" directory gives false.
   */
  private static boolean isDockerMetadataFile(@NonNull String component) {
    return "manifest.json".equals(component) ||
        "list.manifest.json".equals(component);
  }

  /*
   * Extract name or version id from bundle item repo path
   *
   * e.g.
   *
   * v2-bundle-repo/v2-bundle/1.0.0 ==> 1.0.0
   * v2-bundle-repo/v2-bundle/1.0.0/release-bundle.json.evd ==> release-bundle.json.evd
   */
  @NonNull
  public static String getPathTail(@NonNull String repoPath) {
    // With no slash, lastIndexOf gives -1, so the index becomes 0 and the whole string is
    // returned.
    int index = repoPath.lastIndexOf("/") + 1;
    return repoPath.substring(index);
  }

  /*
   * Returns the part of a repo path (including the repository key at the beginning)
   * between the repository key and the last path element.
   *
   * e.g.
   *
   * my-docker-repo/lily/latest ==> lily
   */
  @NonNull
  public static String getPathAndName(@NonNull String repoPath) {
    // The input needs at least two slashes: for "repo/x", beginIndex 5 exceeds endIndex 4 and
    // substring throws.
    int beginIndex = repoPath.indexOf("/") + 1;
    int endIndex = repoPath.lastIndexOf("/");
    return repoPath.substring(beginIndex, endIndex);
  }

  @NonNull
  public static String buildBundleItemArtifactsPath(@NonNull BundleSourceItem sourceItem) {
    // Takes the form artifacts/<packageType>/<item path>; package type docker with repo path
    // "repo/img/1.0" gives "artifacts/docker/img/1.0".
    return BUNDLE_ARTIFACTS_DIR_NAME + '/' + sourceItem.getPackageType() + '/' + buildBundleSourceItemPath(sourceItem);
  }

  @NonNull
  public static String buildBundleSourceItemPath(@NonNull BundleSourceItem sourceItem) {
    // Items copied from another bundle carry that bundle's longer prefix, so five leading elements
    // are dropped instead of only the repository key.
    return sourceItem.isFromAnotherBundle() ?
      getPathFromSourceBundle(sourceItem.getRepoPath()) :
      getPathWithoutRepo(sourceItem.getRepoPath());
  }

  @NonNull
  public static String buildBundleArtifactPath(@NonNull BundleVersionBaseContext ctx, @NonNull String packageType, @NonNull String pathAndName) {
    // Same layout as buildBundleArtifactsRepoPath, but without the repository key in front.
    return new StringJoiner("/")
        .add(ctx.getReleaseBundleName())
        .add(ctx.getReleaseBundleVersion())
        .add(BUNDLE_ARTIFACTS_DIR_NAME)
        .add(packageType)
        .add(pathAndName).toString();
  }

  @NonNull
  public static String clearBundleItemPath(@NonNull String bundlePath) {
    // The search starts just past "artifacts/" (10 characters), so the next slash found ends the
    // package type; "artifacts/docker/img/1.0" finds "/" at 16 and yields "img/1.0". With no such
    // slash, the index is 0 and the input is returned unchanged.
    int skip = BUNDLE_ARTIFACTS_DIR_NAME.length() + 1;
    int index = bundlePath.indexOf('/', skip) + 1;
    return bundlePath.substring(index);
  }

  @NonNull
  public static String splitPathFromName(@NonNull String pathAndName) {
    int index = pathAndName.lastIndexOf("/");
    // A bare name has an empty path, so "a.txt" gives "" and "dir/sub/a.txt" gives "dir/sub".
    return index == -1 ? "" : pathAndName.substring(0, index);
  }

  @NonNull
  public static String splitNameFromPath(@NonNull String pathAndName) {
    int index = pathAndName.lastIndexOf("/");
    // Pairs with splitPathFromName, and joinPathAndName puts the two parts back together.
    return index == -1 ? pathAndName : pathAndName.substring(index + 1);
  }

  /**
   * Extract repo path of bundle item, skipping the first five path elements.
   */
  @NonNull
  public static String getPathFromSourceBundle(@NonNull String repoPath) {
    // "r/b/1.0/artifacts/docker/img/1.0" has its fifth slash after "docker", so "img/1.0" is
    // returned. With fewer than five slashes, ordinalIndexOf gives -1 and the whole path is kept.
    int beginIndex = StringUtils.ordinalIndexOf(repoPath, "/", 5) + 1;
    return repoPath.substring(beginIndex);
  }

  @NonNull
  public static String buildBuildNamePath(@NonNull String buildName, @Nullable String buildRepo) {
    // A null or blank build repository falls back to "artifactory-build-info".
    return new StringJoiner("/")
        .add(StringUtils.isBlank(buildRepo) ? "artifactory-build-info" : buildRepo)
        .add(buildName)
        .toString();
  }

  @NonNull
  public static String buildBundleNamePath(@NonNull BundleNameContext ctx) {
    return buildBundleNamePath(ctx.getRepositoryKey(), ctx.getReleaseBundleName());
  }

  @NonNull
  public static String buildBundleNamePath(@NonNull String repoKey, @NonNull String bundleName) {
    return new StringJoiner("/")
        .add(repoKey)
        .add(bundleName)
        .toString();
  }

  @NonNull
  public static String buildBundleVersionPath(@NonNull BundleVersionContext ctx) {
    // Gives the <repoKey>/<name>/<version> prefix that most builders below extend.
    return new StringJoiner("/")
        .add(ctx.getRepositoryKey())
        .add(ctx.getReleaseBundleName())
        .add(ctx.getReleaseBundleVersion())
        .toString();
  }

  @NonNull
  public static String buildBundleVersionPathFromBundleName(@NonNull BundleVersionContext ctx) {
    return new StringJoiner("/")
        .add(ctx.getReleaseBundleName())
        .add(ctx.getReleaseBundleVersion())
        .toString();
  }

  @NonNull
  public static String buildBundleArtifactsPath(@NonNull BundleVersionContext ctx) {
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add(BUNDLE_ARTIFACTS_DIR_NAME)
        .toString();
  }

  @NonNull
  public static String buildBundleBuildsPath(@NonNull BundleVersionContext ctx) {
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add("builds")
        .toString();
  }

  @NonNull
  public static String buildBundleExtensionsDirPath(@NonNull BundleVersionContext ctx) {
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add("extensions")
        .toString();
  }

  @NonNull
  public static String buildBundleExtensionPath(@NonNull BundleExtensionContext ctx) {
    // The extension context is passed where a version context is expected, and its own extension
    // name is used.
    return buildBundleExtensionPath(ctx, ctx.getExtension());
  }

  @NonNull
  public static String buildBundleExtensionPath(@NonNull BundleVersionContext ctx, @NonNull String extension) {
    // The ".evd" suffix is added here, so callers pass the bare extension name.
    return new StringJoiner("/")
        .add(buildBundleExtensionsDirPath(ctx))
        .add(extension + ".evd")
        .toString();
  }

  @NonNull
  public static String buildBundleArtifactsPackagePath(@NonNull BundleVersionContext ctx, @NonNull String packageType) {
    return new StringJoiner("/")
        .add(buildBundleArtifactsPath(ctx))
        .add(packageType)
        .toString();
  }

  @NonNull
  public static String buildBundleArtifactsRepoPath(@NonNull BundleVersionContext ctx, @NonNull BundleArtifact artifact) {
    return buildBundleArtifactsRepoPath(ctx, artifact.getPackageType(), artifact.getPathAndName());
  }

  @NonNull
  public static String buildBundleArtifactsRepoPath(@NonNull BundleVersionContext ctx, @NonNull String packageType, @NonNull String pathAndName) {
    // For example, "repo/b/1.0/artifacts/docker/img/1.0".
    return new StringJoiner("/")
        .add(buildBundleArtifactsPackagePath(ctx, packageType))
        .add(pathAndName)
        .toString();
  }

  /**
   * Build repository path of artifact from another bundle (mirror) to prefix for
   * this bundle.
   */
  @NonNull
  public static String buildBundleContentRepoPathFromOtherBundle(@NonNull BundleVersionContext ctx, @NonNull String otherBundleItemPath) {
    // Drops the other bundle's first three elements (repository, name, version) and keeps
    // everything from "artifacts" on, so "o/ob/2.0/artifacts/docker/x" under "repo/b/1.0" becomes
    // "repo/b/1.0/artifacts/docker/x". With fewer than three slashes, the whole input is appended.
    final int beginIndex = StringUtils.ordinalIndexOf(otherBundleItemPath, "/", 3) + 1;
    final String artifactsPath = otherBundleItemPath.substring(beginIndex);
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add(artifactsPath)
        .toString();
  }

  @NonNull
  public static String buildManifestPath(@NonNull BundleSelectorContext ctx) {
    final String fileName = ctx.getSelector();
    // The suffix is added only when it is missing, so "promotion-5" and "promotion-5.json.evd"
    // resolve to the same file.
    final String extensionFileName = fileName.endsWith(".json.evd") ? fileName : fileName + ".json.evd";
    return buildBundleManifestFilePath(ctx, extensionFileName);
  }

  @NonNull
  public static String buildBundleManifestFilePath(@NonNull BundleVersionContext ctx) {
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add("release-bundle.json.evd")
        .toString();
  }

  @NonNull
  public static String buildDraftBundleManifestFilePath(@NonNull BundleVersionContext ctx) {
    // The draft file sits next to the signed manifest in the same version directory, told apart
    // only by its ".draft" suffix.
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add("release-bundle.json.draft")
        .toString();
  }

  @NonNull
  public static String buildBundleManifestPathWithoutRepoKey(@NonNull BundleVersionBaseContext ctx) {
    return new StringJoiner("/")
        .add(ctx.getReleaseBundleName())
        .add(ctx.getReleaseBundleVersion())
        .add("release-bundle.json.evd")
        .toString();
  }

  @NonNull
  public static String buildBundleManifestFilePath(@NonNull BundleVersionContext ctx, @NonNull String manifestFileName) {
    return new StringJoiner("/")
        .add(buildBundleVersionPath(ctx))
        .add(manifestFileName)
        .toString();
  }

  @NonNull
  public static String buildPromotionManifestName(@NonNull Long createdAt) {
    // PROMOTION_MANIFEST_FILE_NAME_PATTERN parses this name back, so changing the format also
    // breaks extractPromotionCreatedMillis.
    return "promotion-" + createdAt;
  }

  @NonNull
  public static String buildPromotionEvidencePath(@NonNull String repoKey, @NonNull String name, @NonNull String version, long createdAt) {
    return new StringJoiner("/")
        .add(repoKey)
        .add(name)
        .add(version)
        .add(buildPromotionManifestName(createdAt) + ".json.evd")
        .toString();
  }

  @NonNull
  public static String buildCallbackBundleExtensionName(@NonNull String subscription, @NonNull BundleCallbackType type) {
    // The enum constant name is lowercased and appended after the subscription, each part
    // separated by a hyphen.
    return "callback-release-bundle-" + subscription + "-" + type.name().toLowerCase();
  }

  @NonNull
  public static String buildCallbackPromotionExtensionName(@NonNull Long createdAt, @NonNull String subscription, @NonNull BundleCallbackType type) {
    return "callback-promotion-" + createdAt + "-" + subscription + "-" + type.name().toLowerCase();
  }

  @NonNull
  public static String buildMessagePromotionExtensionName(@NonNull Long createdAt) {
    return "message-promotion-" + createdAt;
  }

  @NonNull
  public static String buildManifestPath(@NonNull String repoKey, @NonNull String name, @NonNull String version) {
    return new StringJoiner("/")
        .add(repoKey)
        .add(name)
        .add(version)
        .add("release-bundle.json.evd")
        .toString();
  }

  /**
   * Creation date is used as a numeric value in the build info file name.
   * Therefore, we need to convert the ISO 8601 string to epoch milliseconds.
   */
  @NonNull
  public static String buildBuildManifestPath(@NonNull BundlePredicateSourceBuild build) {
    // The file name is "<buildNumber>-<millis>.json", so build number 7 parsed to 1000 millis
    // gives "<repo>/<name>/7-1000.json".
    long timestamp = BundleDateTimeUtils.parseIsoDateTime(build.getBuildStarted());
    return new StringJoiner("/")
        .add(build.getBuildRepository())
        .add(build.getBuildName())
        .add(build.getBuildNumber() + "-" + timestamp + ".json")
        .toString();
  }

  @NonNull
  public static String extractPromotionCreatedMillisString(@NonNull String repoPath) {
    try {
      Matcher matcher = PROMOTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath);
      // The boolean result of matches() is ignored; when there is no match, group(1) throws
      // IllegalStateException, which the catch turns into an internal server error naming the
      // path.
      matcher.matches();
      return matcher.group(1);
    } catch (RuntimeException e) {
      throw buildPromotionManifestFileNameException(repoPath, e);
    }
  }

  public static long extractPromotionCreatedMillis(@NonNull String repoPath) {
    final String createdMillisStr = extractPromotionCreatedMillisString(repoPath);
    // Both a name that does not match and digits too large for a long end in the same
    // promotion-manifest exception.
    return parseManifestCreatedMillis(createdMillisStr, repoPath);
  }

  @NonNull
  public static String extractDistributionServiceId(@NonNull String repoPath) {
    try {
      Matcher matcher = DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath);
      // As with promotions, a path that does not match fails at group(1) and is rethrown with the
      // path in the message.
      matcher.matches();
      return matcher.group(1);
    } catch (RuntimeException e) {
      throw BundleExceptionFactory.buildInternalServerException(e, "Failed to extract service Id from distribution manifest file name: %s", repoPath);
    }
  }

  private static long parseManifestCreatedMillis(@NonNull String createdMillis, @NonNull String repoPath) {
    try {
      return Long.parseLong(createdMillis);
    } catch (RuntimeException e) {
      throw  buildPromotionManifestFileNameException(repoPath, e);
    }
  }

  @NonNull
  private static BundleInternalServerException buildPromotionManifestFileNameException(@NonNull String repoPath, @NonNull RuntimeException e) {
    return BundleExceptionFactory.buildInternalServerException(e, "Failed to extract creation millis from promotion manifest file name: %s", repoPath);
  }

  @NonNull
  public static String joinPathAndName(@Nullable String path, @NonNull String name) {
    // A null or empty path returns the bare name with no leading slash.
    return StringUtils.isEmpty(path) ? name : path + "/" + name;
  }
}
