ALTER TABLE release_bundle_promotion ADD COLUMN operation_type INTEGER DEFAULT 0 NOT NULL;
