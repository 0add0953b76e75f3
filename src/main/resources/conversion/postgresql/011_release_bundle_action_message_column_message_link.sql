ALTER TABLE release_bundle_action_message ADD COLUMN message_link TEXT;
