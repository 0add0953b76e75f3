ALTER TABLE release_bundle_audit ADD COLUMN event_summary TEXT;
