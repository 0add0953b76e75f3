/*
 * Creates a bundle version from an explicit list of artifact paths, each paired with its SHA-256
 * checksum. The path-to-checksum map is built inside the lambda handed to the base create command,
 * and the collection service turns it into source items.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifact;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifacts;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleCollectionService;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creation of Bundle from Files command implementation.
 */
@RequiredArgsConstructor
public class BundleCreateFromFilesCommand {

    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleCollectionService bundleCollectionService;

    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<BundleInputArtifacts> request) throws BundleException {
        return bundleCreateBaseCommand.create(ctx, request, () -> {
            // Collectors.toMap throws IllegalStateException when two artifacts share a path, so
            // duplicates are rejected rather than merged. A null checksum fails with a
            // NullPointerException.
            Map<String, String> filesWithChecksums = request.getSource().getArtifacts().stream()
                    .collect(Collectors.toMap(BundleInputArtifact::getPath, BundleInputArtifact::getSha256));
            return bundleCollectionService.collectBundleSourceItemsByFiles(filesWithChecksums);
        });
    }
}
