ALTER TABLE release_bundle_promotion ADD COLUMN targets_mapping_sha256 VARCHAR(64);
