/*
 * Keeps two request flags in the bundle thread marker under fixed keys, one for app-trust requests
 * and one for received bundles, and reads them back; getBundleOrigin folds both flags into one of
 * four origins.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.async.BundleThreadMarker;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.BooleanUtils;

@UtilityClass
public class ApplicationContextUtils {

    public final String APP_TRUST_REQUEST = "appTrustRequest";
    public final String APP_TRUST = "appTrust";
    public final String BUNDLE_RECEIVED_REQUEST = "bundleReceivedRequest";

    /**
     * BooleanUtils.isTrue reads a null answer from the marker as false.
     */
    public static boolean isAppTrustRequest() {
        return BooleanUtils.isTrue(BundleThreadMarker.isMarked(APP_TRUST_REQUEST));
    }

    public boolean isBundleReceivedRequest() {
        return BooleanUtils.isTrue(BundleThreadMarker.isMarked(BUNDLE_RECEIVED_REQUEST));
    }

    public void markAppTrustRequest() {
        BundleThreadMarker.mark(APP_TRUST_REQUEST);
    }

    public void unmarkAppTrustRequest() {
        BundleThreadMarker.unmark(APP_TRUST_REQUEST);
    }

    public void markBundleReceivedRequest() {
        BundleThreadMarker.mark(BUNDLE_RECEIVED_REQUEST);
    }

    public void unmarkBundleReceivedRequest() {
        BundleThreadMarker.unmark(BUNDLE_RECEIVED_REQUEST);
    }

    /**
     * Any other origin clears the flag, so a mark set earlier through the marker does not carry
     * into this request.
     */
    public void markAppTrustRequestByOrigin(@NonNull BundleOrigin origin) {
        if (origin == BundleOrigin.APPTRUST) {
            markAppTrustRequest();
        } else {
            unmarkAppTrustRequest();
        }
    }

    @NonNull
    public BundleOrigin getBundleOrigin() {
        // Received with app-trust gives APPTRUST_RECEIVED, received alone gives RECEIVED,
        // app-trust alone gives APPTRUST, and neither gives RLM.
        if (isBundleReceivedRequest()) {
            return isAppTrustRequest() ? BundleOrigin.APPTRUST_RECEIVED : BundleOrigin.RECEIVED;
        } else {
            return isAppTrustRequest() ? BundleOrigin.APPTRUST : BundleOrigin.RLM;
        }
    }
}
