CREATE TABLE release_bundle_received (
    bundle_id           BIGINT       NOT NULL,
    bundle_name         VARCHAR(255) NOT NULL,
    bundle_version      VARCHAR(255) NOT NULL,
    source_project_key  VARCHAR(255) NOT NULL,
    number_of_artifacts INTEGER      NOT NULL,
    total_size          BIGINT       NOT NULL,
    bundle_created      BIGINT       NOT NULL,
    CONSTRAINT release_bundle_received_pk PRIMARY KEY (bundle_id)
);
