package com.jalrenor.bh.util;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Constants used throughout the Release Bundles plugin.
 */
@UtilityClass
public class BundleConstants {

    /** The module identifier for the BundleManager module. */
    public static final String MODULE_ID = "jfbh";

    /** Default stage name for Release Bundle version artifacts that have not been explicitly promoted. */
    public static final String STAGE_UNASSIGNED = "Unassigned";

    /** Maximum allowed length for a Release Bundle name. */
    public static final int RB_NAME_LIMIT = 255;

    /** Maximum allowed length for a Release Bundle version. */
    public static final int RB_VERSION_LIMIT = 255;

    /** Maximum allowed length for the 'created_by' field. */
    public static final int RB_CREATED_BY_LIMIT = 255;

    /**
     * HTTP request header key to specify which key to use for dsse signing when creating evidence
     * in the Release bundle v2 repository
     */
    public static final String REQUEST_HEADER_CRYPTO_KEY_NAME = "X-JFrog-Signing-Key-Name";

    /** HTTP request query parameter key to control whether (for Local RBV2) default or specific repo is used */
    public static final String REQUEST_PARAM_USE_RBV2_DEFAULT_REPO = "use_regular_rbv2";

    /** HTTP response header key to read the sha256 checksum after bundle create */
    public static final String RESPONSE_HEADER_RBV2_XRAY_SHA256 = "X-Checksum-Sha256";

    /** Postfix of distribution repository keys after a bundle is distributed */
    public static final String RELEASE_BUNDLE_REPOSITORY_POSTFIX_AFTER_DISTRIBUTE = "-jfds";

    /** Artifactory's internal repository package type for a Release Bundle repository. */
    public static final String PACKAGE_TYPE_RELEASE_BUNDLES = "releasebundles";

    /** Package type used in the external API to represent artifacts tied to a build info record. */
    public static final String PACKAGE_TYPE_BUILD_INFO = "buildinfo";

    /** Package type used in the external API to represent artifacts tied to a pipe info record. */
    public static final String PACKAGE_TYPE_PIPE_INFO = "pipeinfo";

    /** Internal repository package type used for Docker registries. */
    public static final String PACKAGE_TYPE_DOCKER = "docker";

    /** Docker/OCI registries use the "oci" package type in source repos. */
    public static final String PACKAGE_TYPE_OCI = "oci";

    /** Helm chart as OCI layer stored as docker layer, treated as docker registry but different manifest */
    public static final String PACKAGE_TYPE_HELM_OCI = "helmoci";

    /** Internal repository package type for generic artifact repositories. */
    public static final String PACKAGE_TYPE_GENERIC = "generic";

    /** Internal repository package type for VCS, VCS is not an actual package type, but RBs support such a store. */
    public static final String PACKAGE_TYPE_VCS = "vcs";

    /** Internal repository package type for Git LFS. */
    public static final String PACKAGE_TYPE_GIT_LFS = "gitlfs";

    /** Internal type used by the External API to identify an artifact. */
    public static final String RELEASABLE_TYPE_ARTIFACT = "artifact";

    /** Internal type used by the External API to identify a package version. */
    public static final String RELEASABLE_TYPE_PACKAGE_VERSION = "package_version";

    /** Stage scope for global stages, i.e., stages shared across all projects. */
    public static final String STAGE_SCOPE_GLOBAL = "global";

    /** Stage scope for project-exclusive stages. */
    public static final String STAGE_SCOPE_PROJECT = "project";

    /** Stage category for the default "Promote" stages (DEV, QA, STAGING, etc.). */
    public static final String STAGE_CATEGORY_PROMOTE = "promote";

    /** Stage category for the "release" stage (e.g. PROD). */
    public static final String STAGE_CATEGORY_RELEASE = "release";

    /** Repository type for the local repository (including Release Bundle repositories). */
    public static final String REPO_TYPE_LOCAL = "LOCAL";

    /** Repository type for the federated repository. */
    public static final String REPO_TYPE_FEDERATED = "FEDERATED";

    /** Artifactory repo type for virtual repositories. */
    public static final String REPO_TYPE_VIRTUAL = "VIRTUAL";

    /** Name of the in-built regular repo to store external RBv2 source versions, instead of local RB repos. */
    public static final String APP_VERSIONS_REPO = "application-versions";

    /** Name of the default RBv2 repository. */
    public static final String DEFAULT_RBV2_REPO = "release-bundles-v2";

    /** Name of the default build info repository. */
    public static final String DEFAULT_BUILD_INFO_REPO = "artifactory-build-info";

    /** The key of the default project name, i.e the one that can't be deleted and is used if no project is assigned for an object. */
    public static final String DEFAULT_PROJECT_KEY = "default";

    /** String representation of the Default project. */
    public static final String DEFAULT_PROJECT_NAME = "Default";

    /**
     * Resource name for repositories within a project. Unlike the REPO_TYPE_* values above it is
     * lower case, so it is not interchangeable with them.
     */
    public static final String PROJECT_REPO_RESOURCE = "repo";

    /** Payload type for in-toto statements used to encapsulate the Release Bundle manifest. */
    public static final String IN_TOTO_PAYLOAD_TYPE = "application/vnd.in-toto+json";

    /** Statement type for in-toto statements used to encapsulate the Release Bundle manifest. */
    public static final String IN_TOTO_STATEMENT_TYPE = "https://in-toto.io/Statement/v1";

    /** The filename of the Release Bundle manifest file. */
    public static final String BUNDLE_MANIFEST_FILE_NAME = "release-bundle.json.evd";

    /** The filename of the Release Bundle manifest draft (unsigned) file. */
    public static final String BUNDLE_MANIFEST_DRAFT_FILE_NAME = "release-bundle.json.draft";

    /** The predicate type for the Release Bundle evidence */
    public static final String BUNDLE_MANIFEST_PREDICATE_TYPE = "https://jalrenor.com/evidence/release-bundle/v1";

    /** The predicate type for the Bundle promotion evidence */
    public static final String BUNDLE_PROMOTION_MANIFEST_PREDICATE_TYPE = "https://jalrenor.com/evidence/promotion/v1";

    /** The extension of the distribution/promotion evidence files. */
    public static final String MANIFEST_FILE_EXT = ".json.evd";

    /** The Release Bundle version manifest prefix */
    public static final String MANIFEST_PREFIX = "release-bundle";

    /** The Release Bundle promotion manifest prefix */
    public static final String PROMOTION_PREFIX = "promotion-";

    /** The known prefixes of Release Bundle extension names; other names are custom extensions. */
    public static final List<String> EXTENSION_PREFIXES = List.of("custom-", "callback-", "message-", PROMOTION_PREFIX);

    /** manifest filename of a Docker/OCI or Helm Layer */
    public static final String DOCKER_MANIFEST_FILE = "manifest.json";

    /** fat manifest filename of a docker or helm repo OCI version */
    public static final String DOCKER_FAT_MANIFEST_FILE = "list.manifest.json";

    /** Default tag that is used for Helm charts created in OCI based docker registries */
    public static final String DOCKER_TAG_LATEST = "latest";

    /** used in Federation, the 'created' timestamp value */
    public static final String CREATED = "created";

    /** used in Federation, stored in audit. prefix to subject_info JSONB field. */
    public static final String FEDERATION_AUDIT_SUBJECT_REFERENCE_PREFIX = "FED-";

    /**************************************************************************
     * AUDIT TABLE KEYS
     * (Used to define specific database operations.)
     **************************************************************************/

    /** Key used in INSERT statements to indicate if a version is mutable. */
    public static final String AUDIT_TABLE_CONTEXT_MUTABLE_KEY = "mutable";

    /** Key in the context map for Path mapping pairs, used in Src, Upload, Dist and Promotions. */
    public static final String AUDIT_TABLE_CONTEXT_PATH_MAPPINGS = "path_mappings";

    /** Key in the Path mapping pairs JSON mapping for the selected package type */
    public static final String AUDIT_TABLE_CONTEXT_PATH_MAPPING_PACKAGE_TYPE = "package_type";

    /** Key in the Path mapping pairs JSON mapping for the Input side, if present */
    public static final String AUDIT_TABLE_CONTEXT_PATH_MAPPING_INPUT = "input";

    /** Key in the Path mapping pairs JSON mapping for the Output side */
    public static final String AUDIT_TABLE_CONTEXT_PATH_MAPPING_OUTPUT = "output";

    /** Key used in INSERT statements to indicate promotion environment. */
    public static final String AUDIT_TABLE_CONTEXT_ENVIRONMENT_KEY = "environment";

    /** Key used in INSERT statements to indicate the operation type of Promotions */
    public static final String AUDIT_TABLE_CONTEXT_OPERATION_TYPE_KEY = "operation_type";

    /** Key for the repository keys included in a promotion */
    public static final String AUDIT_TABLE_CONTEXT_INCLUDED_REPO_KEYS = "included_repository_keys";

    /** Key for the repository keys excluded from a promotion */
    public static final String AUDIT_TABLE_CONTEXT_EXCLUDED_REPO_KEYS = "excluded_repository_keys";

    /** Create by user timestamp of promotion */
    public static final String AUDIT_TABLE_CONTEXT_PROMOTION_CREATED_MILLIS_KEY = "promotion_created_millis";

    /** Defines the authorization type required for promotion (if is any) */
    public static final String AUDIT_TABLE_CONTEXT_PROMOTION_AUTHORIZATION_TYPE_KEY = "promotion_authorization_type";

    /** Key used in INSERT statements to indicate the version was rolled back. */
    public static final String AUDIT_TABLE_CONTEXT_ROLLBACK_KEY = "rollback";

    /** Key indicating the environment a promotion moves from */
    public static final String AUDIT_TABLE_CONTEXT_FROM_ENV_KEY = "from_environment";

    /** Key indicating the promotion target environment */
    public static final String AUDIT_TABLE_CONTEXT_TO_ENV_KEY = "to_environment";

    /** Key indicating the promotion evaluations */
    public static final String AUDIT_TABLE_CONTEXT_EVALUATIONS_KEY = "evaluations";

    /** Key indicating the release status */
    public static final String AUDIT_TABLE_CONTEXT_RELEASE_STATUS_KEY = "release_status";

    /** Key in the context map for the pre-promotion id */
    public static final String AUDIT_TABLE_CONTEXT_PRE_PROMOTION_ID = "pre_promotion_id";

    /** Key in the context map for the pre-promotion status */
    public static final String AUDIT_TABLE_CONTEXT_PRE_PROMOTION_STATUS = "pre_promotion_status";

    /** Key in the context map indicating who distributed the release bundle. */
    public static final String AUDIT_TABLE_CONTEXT_DISTRIBUTED_BY_KEY = "distributed_by";

    /** Key in the context map indicating the artifactory name from which the release bundle was distributed */
    public static final String AUDIT_TABLE_CONTEXT_SOURCE_ARTIFACTORY_NAME_KEY = "source_artifactory_name";

    /** Key in the context map indicating the original source creation date of the release bundle (for dist) */
    public static final String AUDIT_TABLE_CONTEXT_SOURCE_CREATED_KEY = "source_created";

    /** Key in the context map indicating the original source project key of the release bundle (for dist) */
    public static final String AUDIT_TABLE_CONTEXT_SOURCE_PROJECT_KEY = "source_project_key";

    /** Key in the context map indicating the original source tag of the release bundle (for fed dist) */
    public static final String AUDIT_TABLE_CONTEXT_SOURCE_TAG_KEY = "source_tag";

    /** Name of the production environment. */
    public static final String PROD_ENV = "PROD";

    /** Bundle's property key used to mark a bundle that was overwritten. */
    public static final String OVERWRITTEN_BY = "promotion.overwrittenBy";

}
