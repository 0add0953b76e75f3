/*
 * Single-method contract that migrates one context object of type T.
 */
package com.jalrenor.bh.migration;

import lombok.NonNull;

public interface BundleMigrationTx<T> {

    void migrate(@NonNull T bundleContext);

}
