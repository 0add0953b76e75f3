ALTER TABLE release_bundle_received ADD COLUMN promotion_id BIGINT;
