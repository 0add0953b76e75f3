/*
 * Collects bundle source items from an AQL query. The query runs through the Artifactory bridge,
 * and results the user cannot read or whose package type is blacklisted are dropped without an
 * error. Repository types are then checked into errors, OCI layers are added, and every item is
 * tagged with this source's id.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputAQLModel;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleSourceCollectorAql implements BundleSourceCollector<BundleInputAQLModel> {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleSourcesPermissionValidator sourcesPermissionValidator;
    private final BundleGatherArtifactsService gatherArtifactsService;
    private final BundleSourceRepositoryValidator sourceRepositoryValidator;

    @NonNull
    @Override
    public BundleSourceData collectData(@NonNull final BundleVersionCreateContext ctx,
                                        @NonNull final InnerSource<BundleInputAQLModel> input,
                                        @NonNull final BundleSourceId sourceId,
                                        @NonNull final BundleGroupedErrors errors) {
        String aql = input.getSource().getAql();
        // The input takes the next source id before collecting, and the same sourceId object is
        // later used to tag the items.
        input.getSource().setSourceId(sourceId.nextId());

        Set<BundleSourceItem> sourceItems = collectBundleSourceItemsByAql(aql);
        // Called for its effect on errors, and the set is not reassigned here.
        sourceRepositoryValidator.validateRepositoryType(sourceItems, errors);
        // Layers are added after the repository check, so that check does not see them. They are
        // added before populateSourceIds, so they still receive the source id.
        sourceItems = resolveOciLayers(sourceItems, input, gatherArtifactsService);
        populateSourceIds(sourceItems, sourceId);

        return BundleSourceData.builder()
                               .sourceItems(sourceItems)
                               .build();
    }

    @NonNull
    public Set<BundleSourceItem> collectBundleSourceItemsByAql(@NonNull final String aql) {
        // Unlike the artifacts collector, this drops unreadable items without recording any error,
        // and Collectors.toSet merges equal results.
        return bridgeToArtifactory.collectBundleSourceItemsByAql(aql)
                                  .stream()
                                  .filter(item -> sourcesPermissionValidator.canReadArtifact(item.getRepoPath()))
                                  .filter(this::isSearchableSourceItem)
                                  .collect(Collectors.toSet());
    }

    private boolean isSearchableSourceItem(@NonNull final BundleSourceItem sourceItem) {
        // An item is searchable unless its package type is listed in
        // BundleSourceValidator.PACKAGE_TYPE_BLACK_LIST.
        return !BundleSourceValidator.PACKAGE_TYPE_BLACK_LIST.contains(sourceItem.getPackageType());
    }
}
