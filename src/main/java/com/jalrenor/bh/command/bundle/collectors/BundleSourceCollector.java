/*
 * Defines how one kind of bundle input source is turned into BundleSourceData. It also supplies
 * default steps that implementations chain together. These steps drop items the user may not read,
 * add Docker layer items unless the input opts out, and stamp each item with the numeric id of its
 * source. The helpers change the items in place or return new sets, and they report problems
 * through the shared errors collector.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * A common interface for bundle source collectors.
 *
 * @param <T> A type of input bundle source.
 */
public interface BundleSourceCollector<T> {

    /**
     * Both implementations here add their validation problems to errors and still return the items
     * they gathered.
     */
    @NonNull
    BundleSourceData collectData(@NonNull final BundleVersionCreateContext ctx,
                             @NonNull final InnerSource<T> input,
                             @NonNull final BundleSourceId sourceId,
                             @NonNull final BundleGroupedErrors errors);

    @NonNull
    default Set<BundleSourceItem> resolveOciLayers(@NonNull final Set<BundleSourceItem> sourceItems,
                                                   @NonNull final InnerSource<T> input,
                                                   @NonNull final BundleGatherArtifactsService collector) {
        // When skipDockerManifestResolution is set, the same set is returned untouched. Otherwise
        // a new set from Collectors.toSet joins the items with their layers, merging equal items
        // and keeping no insertion order.
        return (input.isSkipDockerManifestResolution()) ? sourceItems :
                Stream.concat(sourceItems.stream(), collector.collectDockerLayers(sourceItems).stream())
                      .collect(Collectors.toSet());
    }

    default void populateSourceIds(@NonNull final Set<BundleSourceItem> sourceItems,
                                   @NonNull final BundleSourceId sourceId) {
        populateSourceIds(sourceItems, sourceId.getId());
    }

    default void populateSourceIds(@NonNull final Set<BundleSourceItem> sourceItems,
                                   @NonNull final Integer sourceId) {
        // Changes the items themselves rather than copies, so each item's sourceIds collection
        // must accept additions.
        sourceItems.forEach(sourceItem -> populateSourceId(sourceItem, sourceId));
    }

    default void populateSourceId(@NonNull final BundleSourceItem sourceItem,
                                  @NonNull final Integer sourceId) {
        sourceItem.getSourceIds().add(sourceId);
    }

    @NonNull
    default Set<BundleSourceItem> validateSourceItemsReadPermitted(@NonNull final Set<BundleSourceItem> sourceItems,
                                                                   @NonNull final BundleSourcesPermissionValidator validator,
                                                                   @NonNull final BundleGroupedErrors errors) {
        // An item the user cannot read is dropped and adds a forbidden-read error. The caller
        // therefore gets both the permitted set and the reasons for what was removed.
        return sourceItems.stream().filter(sourceItem -> {
            String repoPath = sourceItem.getRepoPath();
            if (validator.canReadArtifact(repoPath)) {
                return true;
            } else {
                errors.add(validator.buildArtifactForbiddenReadException(repoPath));
                return false;
            }
        }).collect(Collectors.toCollection(LinkedHashSet::new));  // Preserve Set uniques and insert order when filtering
    }
}
