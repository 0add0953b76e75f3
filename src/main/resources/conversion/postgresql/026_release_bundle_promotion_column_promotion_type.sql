ALTER TABLE release_bundle_promotion ADD COLUMN promotion_type INTEGER DEFAULT 0 NOT NULL;
