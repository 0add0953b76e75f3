CREATE INDEX rb_promotion_schema_idx ON release_bundle_promotion (promotion_schema);
