CREATE TABLE release_bundle (
    bundle_id         BIGINT       NOT NULL,
    bundle_repository VARCHAR(255) NOT NULL,
    bundle_name       VARCHAR(255) NOT NULL,
    bundle_version    VARCHAR(255) NOT NULL,
    bundle_service_id VARCHAR(255) NOT NULL,
    bundle_status     INTEGER      NOT NULL,
    bundle_created    BIGINT       NOT NULL,
    bundle_created_by VARCHAR(255) NOT NULL,
    CONSTRAINT release_bundle_pk PRIMARY KEY (bundle_id)
);
