/*
 * Records where a bundle's content came from: an AQL query, a list of builds or a list of release
 * bundles. It converts that to a response model that gets exactly one of the three set.
 */
package com.jalrenor.bh.model.bundle.descriptor;

import com.jalrenor.bh.model.bundle.element.BundleInputBuild;
import com.jalrenor.bh.model.bundle.element.BundleInputBundle;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundleModel;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleSourceModel;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@SuperBuilder
@Jacksonized
public class BundleSource {
    private final String aql;
    private final List<BundleInputBuild> builds;
    private final List<BundleInputBundle> releaseBundles;

    @NonNull
    public BundleSourceModel toBundleSourceModel(){
        // A non-blank query takes precedence over the lists. An aql of only spaces counts as blank
        // and falls through to the builds check.
        if(StringUtils.isNotBlank(aql))
            return BundleSourceModel.builder().aql(aql).build();

        // CollectionUtils.isEmpty treats null as empty, so null builds fall through to the release
        // bundles branch.
        if(!CollectionUtils.isEmpty(builds))
            return BundleSourceModel.builder().builds(getBundleInputBuildsModel()).build();

        // This is the fallback whenever the query is blank and there are no builds, even if
        // releaseBundles is null or empty. In that case the model gets an empty list.
        return BundleSourceModel.builder().releaseBundles(getReleaseBundlesModel()).build();
    }

    @NonNull
    private List<BundleInputBuildModel> getBundleInputBuildsModel(){
        // A null list yields an empty list. Otherwise each build is converted in order.
        return Optional.ofNullable(builds).map(list -> list.stream().map(BundleInputBuild::toBundleInputBuildModel).toList()).orElse(List.of());
    }

    @NonNull
    private List<BundleInputBundleModel> getReleaseBundlesModel(){
        return Optional.ofNullable(releaseBundles).map(list -> list.stream().map(BundleInputBundle::toBundleInputBundleModel).toList()).orElse(List.of());
    }
}
