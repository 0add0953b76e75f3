ALTER TABLE release_bundle_promotion ADD COLUMN IF NOT EXISTS promotion_authorization_type INTEGER DEFAULT 0 NOT NULL;
