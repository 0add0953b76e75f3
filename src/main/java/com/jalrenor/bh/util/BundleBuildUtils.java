/*
 * Derives parent build references from build module ids, optionally copying repository settings
 * from an aggregated build, and resolves the build-info repository key, with a fixed default when
 * none is given.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class BundleBuildUtils {

    public final String BUILD_MODULE_TYPE = "build";

    @NonNull
    public BundleInputBuildModel createParentBuildByModule(@NonNull BundleSourceBuildModule buildModule) {
        String moduleId = buildModule.getId();
        // Splits at the last slash, so the name may itself contain slashes: "team/app/42" gives
        // name team/app and number 42; an id without a slash gives -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int index = moduleId.lastIndexOf("/");
        String name = moduleId.substring(0, index);
        String number = moduleId.substring(index + 1);
        return BundleInputBuildModel.builder()
                .buildName(name)
                .buildNumber(number)
                .build();
    }

    @NonNull
    public BundleInputBuildModel createParentBuildByModule(@NonNull BundleSourceBuildModule buildModule,
                                                           @NonNull BundleInputBuildModel aggregatedBuild) {
        // Name and number come from the module, while the repository and the include-dependencies
        // flag are copied from the aggregated build.
        return createParentBuildByModule(buildModule).toBuilder()
                .buildRepository(aggregatedBuild.getBuildRepository())
                .includeDependencies(aggregatedBuild.isIncludeDependencies())
                .build();
    }

    @NonNull
    public String resolveBuildRepoKey(@Nullable String buildRepo) {
        // Blank covers null, empty and whitespace only, so a value of two spaces also falls back
        // to the default key.
        return StringUtils.isBlank(buildRepo)
                ? "artifactory-build-info" : buildRepo;
    }
}
