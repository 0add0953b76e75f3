package com.jalrenor.bh.service;

import com.jalrenor.sysconf.SysConfig;

import lombok.NonNull;

/**
 * Base of the services that read settings from the host's system configuration.
 */
public abstract class BundleSysConfigBaseService {

    /**
     * Implementations must never return null.
     */
    protected abstract @NonNull SysConfig getSysConfig();
}
