CREATE TABLE release_bundle_audit (
    audit_id          BIGINT       NOT NULL,
    release_bundle_id BIGINT       NOT NULL,
    service_id        VARCHAR(255) NOT NULL,
    event_status      INTEGER      NOT NULL,
    subject_type      INTEGER      NOT NULL,
    subject_reference VARCHAR(255) NOT NULL,
    created           BIGINT       NOT NULL,
    created_by        VARCHAR(255) NOT NULL,
    context           JSON,
    CONSTRAINT release_bundle_audit_pk PRIMARY KEY (audit_id)
);
