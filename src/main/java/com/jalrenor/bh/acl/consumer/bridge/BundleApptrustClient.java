package com.jalrenor.bh.acl.consumer.bridge;

/**
 * The host's AppTrust client, as far as this module reads it: the release stage of a project.
 */
public interface BundleApptrustClient {

    /**
     * Reached through the bridge's getApptrustClient, which may return an empty Optional.
     */
    StageClient stageClient();

    interface StageClient {
        ReleaseStage getReleaseStage(String projectKey);
    }

    interface ReleaseStage {
        String getStageName();
    }
}
