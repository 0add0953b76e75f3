ALTER TABLE release_bundle_promotion_item
    ADD COLUMN package_type    VARCHAR(255),
    ADD COLUMN package_name    TEXT,
    ADD COLUMN package_version TEXT;
