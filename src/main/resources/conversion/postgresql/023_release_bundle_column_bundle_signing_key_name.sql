ALTER TABLE release_bundle ADD COLUMN bundle_signing_key_name VARCHAR(255);
