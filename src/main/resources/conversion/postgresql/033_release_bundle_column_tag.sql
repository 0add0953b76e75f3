ALTER TABLE release_bundle ADD COLUMN bundle_tag VARCHAR(255);
