ALTER TABLE release_bundle_item
    ADD COLUMN artifact_path TEXT,
    ADD COLUMN artifact_name TEXT;
