/*
 * Creates a bundle version whose contents are the items matched by an AQL query taken from the
 * request source. All version creation work is handed to the base create command, and this class
 * only supplies how source items are collected.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputAQL;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleCollectionService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creation of Bundle from AQL command implementation.
 */
@RequiredArgsConstructor
public class BundleCreateFromAqlCommand {

    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleCollectionService bundleCollectionService;

    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<BundleInputAQL> request) throws BundleException {
        // The query is read and run inside the lambda, so collection is left to the base command
        // rather than happening before it is called.
        return bundleCreateBaseCommand.create(ctx, request, () -> {
            String aql = request.getSource().getAql();
            return bundleCollectionService.collectBundleSourceItemsByAql(aql);
        });
    }
}
