ALTER TABLE release_bundle ADD COLUMN bundle_sources TEXT;
