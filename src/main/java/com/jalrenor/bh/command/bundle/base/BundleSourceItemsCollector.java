package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;

import java.util.Set;

/**
 * A functional interface that collects Bundle Source Items.
 */
@FunctionalInterface
public interface BundleSourceItemsCollector {

    /**
     * Collect Bundle Source Items that will be copied under Release Bundle.
     *
     * @return Source Items that will be copied under Released Bundle.
     * @throws BundleException Unknown error.
     */
    Set<BundleSourceItem> collectBundleSourceItems() throws BundleException;
}
