ALTER TABLE release_bundle_item ADD COLUMN package_artifact_role INTEGER;
