ALTER TABLE release_bundle ALTER COLUMN bundle_created_by TYPE VARCHAR(255);
