CREATE TABLE release_bundle_item_source (
    bundle_artifact_id BIGINT  NOT NULL,
    bundle_source_id   INTEGER NOT NULL,
    CONSTRAINT release_bundle_item_source_pk PRIMARY KEY (bundle_artifact_id, bundle_source_id)
);
