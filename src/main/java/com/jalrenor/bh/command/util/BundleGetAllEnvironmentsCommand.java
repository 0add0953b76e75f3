/*
 * Returns every environment name from the environment service, wrapped in a response, with no
 * permission check or project scoping.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.resource.model.response.util.BundleEnvironmentsResponse;
import com.jalrenor.bh.service.BundleEnvironmentService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetAllEnvironmentsCommand {

    private final BundleEnvironmentService bundleEnvironmentService;

    @NonNull
    public BundleEnvironmentsResponse get() {
        // The list is passed through as the service returns it, with no sorting or filtering.
        List<String> environments = bundleEnvironmentService.getAllEnvironments();
        return BundleEnvironmentsResponse
                .builder()
                .environments(environments)
                .build();
    }
}
