ALTER TABLE release_bundle_audit ADD COLUMN event_context TEXT;
