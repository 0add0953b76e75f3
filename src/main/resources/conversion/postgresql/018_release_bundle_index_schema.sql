CREATE INDEX rb_schema_idx ON release_bundle (bundle_schema);
