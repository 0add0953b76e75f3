CREATE INDEX rb_xray_triggering_status_idx ON release_bundle (xray_triggering_status);
