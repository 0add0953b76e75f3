ALTER TABLE release_bundle_promotion_item ADD COLUMN mutable SMALLINT DEFAULT 0 NOT NULL;
