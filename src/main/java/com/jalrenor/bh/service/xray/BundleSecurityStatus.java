package com.jalrenor.bh.service.xray;

import com.jalrenor.bh.service.xray.model.SecurityType;

import lombok.Builder;
import lombok.Value;

/**
 * The security (Xray) status of a bundle version at promotion time.
 */
@Value
@Builder
public class BundleSecurityStatus {
    SecurityType type;
    String status;
}
