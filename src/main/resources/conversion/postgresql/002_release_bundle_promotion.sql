CREATE TABLE release_bundle_promotion (
    promotion_id          BIGINT       NOT NULL,
    promotion_bundle_id   BIGINT       NOT NULL,
    promotion_environment VARCHAR(255) NOT NULL,
    promotion_service_id  VARCHAR(255) NOT NULL,
    promotion_status      INTEGER      NOT NULL,
    promotion_created     BIGINT       NOT NULL,
    promotion_created_by  VARCHAR(255) NOT NULL,
    CONSTRAINT release_bundle_promotion_pk PRIMARY KEY (promotion_id)
);
