/*
 * Read-only view of a complete bundle descriptor: its creator, creation time, service, artifacts
 * and source, plus conversion to the response model, with every accessor marked non-null.
 */
package com.jalrenor.bh.model.bundle.descriptor;

import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModel;

import java.util.List;

import lombok.NonNull;

/**
 * Represent a full bundle descriptor.
 */
public interface BundleDescriptor {
    @NonNull
    String getServiceId();
    @NonNull
    String getCreatedBy();
    @NonNull
    String getCreated();
    @NonNull
    Long getCreatedMillis();
    @NonNull
    List<BundleItemDescriptor> getArtifacts();
    @NonNull
    BundleSource getSource();

    @NonNull
    BundleDescriptorModel toBundleDescriptorModel();

}
