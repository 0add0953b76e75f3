package com.jalrenor.bh.service.queue;

import com.jalrenor.bh.service.BundleAccessService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;

/**
 * {@link BundlePlatformConfigQueue} is an utility class that is used to persist platform configurations asynchronously.
 * It is used to share platform configurations that were acquired during a normal request.
 */
@Slf4j
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BundlePlatformConfigQueue<T> implements Runnable {

    /**
     * Config key to be used for storing the platform configuration on Access.
     */
    private final String accessConfigKey;

    /**
     * Platform configuration type, used to serialize/deserialize from string.
     */
    private final Class<T> accessConfigType;

    /**
     * Access Service wrapper.
     */
    private final BundleAccessService bundleAccessService;

    /**
     * Unlimited length queue used to share platform configurations between the normal run thread and
     * the thread processing this queue.
     */
    @Builder.Default
    private final BlockingQueue<T> queue = new LinkedBlockingDeque<>();

    /**
     * With the default unbounded queue, add never blocks the request thread.
     */
    public void push(@NonNull T newConfig) {
        queue.add(newConfig);
    }

    @Override
    public void run() {
        processQueueEvents();
    }

    private void processQueueEvents() {
        try {
            // take() blocks until a config arrives, so the loop ends only by interrupt.
            while (!Thread.currentThread().isInterrupted()) {
                T newConfig = queue.take();
                processQueueEvent(newConfig);
            }
        } catch (InterruptedException e) {
            log.error("Interrupted platform configuration queue processing", e);
            // The interrupt flag is restored so that whoever runs this thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void processQueueEvent(@NonNull T newConfig) {
        try {
            GrpcPlatformConfigClient client = bundleAccessService.getPlatformConfigClient();
            // The stored value is ignored and overwritten. Configs are applied in push order, so
            // the last one pushed wins.
            client.updateConfig(accessConfigKey, oldConfig -> newConfig, accessConfigType, false);
        } catch (RuntimeException e) {
            log.error("Failed platform configuration event processing", e);
        }
    }
}
