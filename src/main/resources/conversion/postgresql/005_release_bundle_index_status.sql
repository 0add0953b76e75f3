CREATE INDEX rb_status_idx ON release_bundle (bundle_status);
