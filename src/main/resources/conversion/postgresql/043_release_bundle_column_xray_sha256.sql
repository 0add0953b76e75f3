ALTER TABLE release_bundle ADD COLUMN bundle_xray_sha256 VARCHAR(64);
