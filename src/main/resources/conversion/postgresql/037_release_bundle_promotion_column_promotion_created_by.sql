ALTER TABLE release_bundle_promotion ALTER COLUMN promotion_created_by TYPE VARCHAR(255);
