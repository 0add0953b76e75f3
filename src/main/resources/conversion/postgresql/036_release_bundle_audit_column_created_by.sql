ALTER TABLE release_bundle_audit ALTER COLUMN created_by TYPE VARCHAR(255);
