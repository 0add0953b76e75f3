ALTER TABLE release_bundle_promotion ADD COLUMN xray_retrieval_status INTEGER DEFAULT 0 NOT NULL;
