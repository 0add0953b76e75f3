ALTER TABLE release_bundle_promotion ADD COLUMN promotion_schema INTEGER DEFAULT 0 NOT NULL;
