CREATE TABLE release_bundle_promotion_item (
    promotion_artifact_id BIGINT      NOT NULL,
    promotion_id          BIGINT      NOT NULL,
    repository_path       TEXT        NOT NULL,
    binary_sha256         VARCHAR(64) NOT NULL,
    keep_on_delete        SMALLINT    NOT NULL,
    CONSTRAINT release_bundle_promotion_item_pk PRIMARY KEY (promotion_artifact_id)
);
