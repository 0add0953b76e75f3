ALTER TABLE release_bundle ALTER COLUMN bundle_version TYPE VARCHAR(255);
