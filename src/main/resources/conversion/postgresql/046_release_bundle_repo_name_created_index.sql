CREATE INDEX rb_repo_name_created_idx ON release_bundle (bundle_repository, bundle_name, bundle_created);
