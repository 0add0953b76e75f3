CREATE TABLE release_bundle_action_message (
    message_id         BIGINT       NOT NULL,
    message_subject_id BIGINT       NOT NULL,
    message_source     VARCHAR(255) NOT NULL,
    message_text       TEXT         NOT NULL,
    message_created    BIGINT       NOT NULL,
    CONSTRAINT release_bundle_action_message_pk PRIMARY KEY (message_id)
);
