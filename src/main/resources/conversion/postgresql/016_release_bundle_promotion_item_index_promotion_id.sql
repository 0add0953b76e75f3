CREATE INDEX rb_item_promotion_id_idx ON release_bundle_promotion_item (promotion_id);
