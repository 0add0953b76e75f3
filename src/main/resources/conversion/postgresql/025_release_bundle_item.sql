CREATE TABLE release_bundle_item (
    bundle_artifact_id BIGINT       NOT NULL,
    bundle_id          BIGINT       NOT NULL,
    repository_path    TEXT         NOT NULL,
    binary_sha256      VARCHAR(64)  NOT NULL,
    binary_size        BIGINT       NOT NULL,
    source_repository  VARCHAR(255) NOT NULL,
    package_type       VARCHAR(255) NOT NULL,
    package_name       TEXT,
    package_version    TEXT,
    properties         TEXT,
    CONSTRAINT release_bundle_item_pk PRIMARY KEY (bundle_artifact_id)
);
