/*
 * Single-method callback for context creation, whose hook may throw BundleException.
 */
package com.jalrenor.bh.listener;

import com.jalrenor.bh.acl.error.base.BundleException;

public interface BundleContextCreatedListener {

    void onContextCreated() throws BundleException;
}
