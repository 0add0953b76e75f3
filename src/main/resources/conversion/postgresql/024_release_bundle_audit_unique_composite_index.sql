CREATE UNIQUE INDEX rb_audit_unique_composite_idx ON release_bundle_audit (release_bundle_id, service_id, subject_type, subject_reference, created);
