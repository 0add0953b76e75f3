// Stand-in for the host's type com.jalrenor.sysconf.SysConfig (the host's system settings); the host hands in the implementation.
package com.jalrenor.sysconf;

public interface SysConfig {

    String get(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
