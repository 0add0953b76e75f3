/*
 * Reads lifecycle and Release Bundle settings from the system configuration that the Artifactory
 * bridge supplies, falling back to a fixed default for each missing key. A few getters do more
 * than a lookup: they invert a flag, turn a comma-separated string into a list or map, or treat a
 * failed read as "disabled".
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
public class BundleSysConfigService extends BundleSysConfigBaseService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Lifecycle is enabled only when this is not a cold-storage instance; if reading that flag
     * throws UnsupportedOperationException, the error is logged and lifecycle is reported as
     * disabled.
     */
    public boolean isLifecycleEnabled() {
        boolean isEnabled;
        try {
            isEnabled = !isArtifactoryColdInstance();
        } catch (UnsupportedOperationException ex) {
            log.error("Failed to get lifecycle toggle status: {}", ex.getMessage());
            isEnabled = false;
        }
        return isEnabled;
    }

    public long getDbMetricsIntervalMillis() {
        // The default of 3600000 ms is one hour.
        return getSysConfig().getLong("lifecycle.dbMetricsIntervalMillis", 3600000L);
    }

    public boolean getEnableUiHints() {
        return getSysConfig().getBoolean("lifecycle.enableUiHints", true);
    }

    public @NonNull String getCleanupCronSchedule() {
        return getSysConfig().get("lifecycle.cleanupCronSchedule", "0 0 0 ? * SUN");
    }

    public long getCleanupAfterPeriodMin() {
        // The default converts 2 days to minutes, which gives 2880.
        return getSysConfig().getLong("lifecycle.cleanupAfterPeriodMin", TimeUnit.MINUTES.convert(2, TimeUnit.DAYS));
    }

    public long getReleaseBundlePreviewLimit() {
        return getSysConfig().getLong("lifecycle.releaseBundlePreviewLimit", 1000L);
    }

    public long getReleaseBundleDashboardLimit() {
        return getSysConfig().getLong("lifecycle.releaseBundleDashboardLimit", 200L);
    }

    public int getReleaseBundleCreationTimeoutMin() {
        // The default of 6 * 60 minutes is six hours.
        return getSysConfig().getInt("lifecycle.releaseBundleCreationTimeoutMin", 6 * 60);
    }

    public int getPromotionCreationTimeoutMin() {
        return getSysConfig().getInt("lifecycle.promotionCreationTimeoutMin", 6 * 60);
    }

    public int getLifecycleErrorsGroupLimit() {
        return getSysConfig().getInt("lifecycle.errors.group.limit", 50);
    }

    public boolean isEnforceBlockingBundlePromotionWithExpiredKey() {
        return getSysConfig().getBoolean("lifecycle.enforceBlockingBundlePromotionWithExpiredKey", true);
    }

    public @NonNull String getDefaultSigningKeyName() {
        return getSysConfig().get("lifecycle.defaultSigningKeyName", "");
    }

    /**
     * Parses entries of the form "project=key" separated by commas, such as "p1=k1,p2=k2", into
     * {p1=k1, p2=k2}. Entries that do not split into exactly two parts, such as "bad" or "a=b=c",
     * are skipped, so the empty default yields an empty map. A repeated project keeps its last
     * key.
     */
    public @NonNull Map<String, String> getDefaultProjectSigningKeyNames() {
        Map<String, String> retMap = new HashMap<>();
        String signingKeys = getSysConfig().get("lifecycle.defaultProjectSigningKeyNames", "");
        for (String signingKey : signingKeys.split(",")) {
            String[] keyValue = signingKey.split("=");
            if (keyValue.length == 2) {
                retMap.put(keyValue[0], keyValue[1]);
            }
        }
        return retMap;
    }

    /**
     * A blank value yields an empty list. Otherwise the value is split on commas with no trimming,
     * so "a, b" gives "a" and " b". The result is a fixed-size list.
     */
    public @NonNull List<String> getExcludedPropertyKeys() {
        String excludedPropKeys = getSysConfig().get("lifecycle.excludedPropertyKeys", "");
        return StringUtils.isBlank(excludedPropKeys) ? Collections.emptyList() : Arrays.asList(excludedPropKeys.split(","));
    }

    public boolean isArtifactoryColdInstance() {
        return getSysConfig().getBoolean("shared.jfrogColdStorage.coldInstanceEnabled", false);
    }

    public boolean isEvidenceEnabled() {
        return getSysConfig().getBoolean("artifactory.evidence.enabled", true);
    }

    /**
     * The flag is inverted, so with its default of false, keeping the initial promotion is
     * forbidden.
     */
    public boolean isInitialKeepPromotionForbidden() {
        return !getSysConfig().getBoolean("lifecycle.promotion.keep.initial.enabled", false);
    }

    public boolean shouldIgnoreEnvResourcesCache() {
        return getSysConfig().getBoolean("lifecycle.env.resources.cache.ignore", false);
    }

    public int getReleaseBundleUpdateLockTimeoutSecs() {
        return getSysConfig().getInt("releasebundle.update.lock.timeoutSecs", 30);
    }

    /**
     * Every getter goes through this method, so each call fetches the configuration from the
     * bridge again.
     */
    protected @NonNull SysConfig getSysConfig() {
        return bridgeToArtifactory.getSysConfig();
    }
}
