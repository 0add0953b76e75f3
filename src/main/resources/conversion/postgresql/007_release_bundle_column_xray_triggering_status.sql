ALTER TABLE release_bundle ADD COLUMN xray_triggering_status INTEGER DEFAULT 0 NOT NULL;
