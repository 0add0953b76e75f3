CREATE INDEX rb_promotion_status_idx ON release_bundle_promotion (promotion_status);
