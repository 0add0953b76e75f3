package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import lombok.Value;

/** A bundle descriptor with its stored Xray sha256 (sent as a header). */
@Value
public class BundleDescriptorModelWithSha256 {
    /**
     * The generated constructor takes descriptor first, then sha256.
     */
    BundleDescriptorModel descriptor;
    String sha256;
}
