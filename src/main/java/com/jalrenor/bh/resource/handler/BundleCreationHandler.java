/*
 * Turns create, update and finalize requests for bundle versions into internal requests and passes
 * them to the matching create, update or finalize command. Create accepts either one 'source' with
 * a 'source_type' or a list of 'sources' maps, and update accepts a list of 'add_sources' maps.
 * Each source is converted from snake-case JSON into a model class chosen by its source type,
 * validated, and wrapped in an InnerSource along with a docker-manifest flag. The app-trust marker
 * and the bundle origin are read from ApplicationContextUtils, so the result depends on state set
 * earlier in the same request.
 */
package com.jalrenor.bh.resource.handler;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleFinalizeBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionFinalizeContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionInputContext;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.InternalUpdateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.UpdateBundleSourceRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputAQLModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactsModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundlesModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputPackagesModel;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.FinalizeBundleResponse;
import com.jalrenor.bh.resource.model.response.bundle.UpdateBundleResponse;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.validator.BundleApiInputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

@AllArgsConstructor
public class BundleCreationHandler {
    /**
     * Keys read from each raw source map in convertInternalSource.
     */
    private static final String SKIP_DOCKER_MANIFEST_RESOLUTION = "skip_docker_manifest_resolution";
    private static final String SOURCE_TYPE = "source_type";

    private final BundleApiInputValidator apiInputValidator;
    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleUpdateBaseCommand bundleUpdateBaseCommand;
    private final BundleFinalizeBaseCommand bundleFinalizeBaseCommand;

    /**
     * Validation runs first, so the single-source versus multi-source branch below can rely on
     * exactly one of source or sources being set.
     */
    @NonNull
    public CreateBundleResponse createBundleVersion(@NonNull BundleVersionInputContext ctxIn,
                                                    @NonNull CreateBundleSourceRequest request) {
        validateSources(request);

        String name = request.getReleaseBundleName();
        String version = request.getReleaseBundleVersion();
        String tag = request.getTag();
        boolean draft = request.isDraft();

        BundleVersionCreateContext ctx = ctxIn.toBundleVersionCreateContext(name, version, tag, draft);

        // Requests marked through the app_trust query parameter are attributed to the
        // "application" user agent.
        if (ApplicationContextUtils.isAppTrustRequest()) {
            ctx.setUserAgent("application");
        }

        // A non-null source selects the single-source path; otherwise validateSources has already
        // ensured that sources is non-null and non-empty.
        InternalCreateBundleRequest internalRequest = request.getSource() != null ?
                convertToInnerRequestSingleSource(request) :
                convertToInnerRequestMultiSources(request);
        return bundleCreateBaseCommand.create(ctx, internalRequest);
    }

    @NonNull
    public UpdateBundleResponse updateBundleVersion(@NonNull BundleVersionInputContext ctxIn,
                                                    @NonNull UpdateBundleSourceRequest request) {
        validateSources(request);
        // The context always gets a null tag and draft=true whatever the request holds; only the
        // name, version, add_sources and filters are taken from the request.
        BundleVersionCreateContext ctx = ctxIn.toBundleVersionCreateContext(
                request.getReleaseBundleName(),
                request.getReleaseBundleVersion(),
                null,
                true);

        if (ApplicationContextUtils.isAppTrustRequest()) {
            ctx.setUserAgent("application");
        }
        InternalUpdateBundleRequest internalRequest = convertToInnerRequestMultiSources(request);
        return bundleUpdateBaseCommand.update(ctx, internalRequest);
    }

    @NonNull
    public FinalizeBundleResponse finalizeBundleVersion(@NonNull BundleVersionFinalizeContext ctxIn) {
        // Finalize takes the name and version from its own context and builds the create context
        // with a null tag and draft=false.
        BundleVersionCreateContext ctx = ctxIn.toBundleVersionCreateContext(
                ctxIn.getReleaseBundleName(),
                ctxIn.getReleaseBundleVersion(),
                null,
                false);
        return bundleFinalizeBaseCommand.finalizeBundle(ctx);
    }

    /**
     * Single-source path where the source type string picks the model class, for example "builds"
     * upper-cases to BUILDS and is parsed into BundleInputBuildsModel.
     */
    @NonNull
    private InternalCreateBundleRequest convertToInnerRequestSingleSource(@NonNull CreateBundleSourceRequest request) {
        String sourceType = request.getSourceType();

        InternalCreateBundleRequest internalRequest;

        // validateSources has already ensured that sourceType is non-null; an unknown value such
        // as "files" makes valueOf throw IllegalArgumentException.
        switch (BundleSourceType.valueOf(sourceType.toUpperCase())) {
            case AQL ->
                    internalRequest = createInternalRequest(BundleInputAQLModel.class, BundleSourceType.AQL, request);
            case BUILDS ->
                    internalRequest = createInternalRequest(BundleInputBuildsModel.class, BundleSourceType.BUILDS, request);
            case ARTIFACTS ->
                    internalRequest = createInternalRequest(BundleInputArtifactsModel.class, BundleSourceType.ARTIFACTS, request);
            case RELEASE_BUNDLES ->
                    internalRequest = createInternalRequest(BundleInputBundlesModel.class, BundleSourceType.RELEASE_BUNDLES, request);
            case PACKAGES ->
                    internalRequest = createInternalRequest(BundleInputPackagesModel.class, BundleSourceType.PACKAGES, request);
            default -> throw new MatchException(null, null);
        }
        return internalRequest;
    }

    /**
     * Multi-source create, in which each usable map in sources becomes one InnerSource and the
     * request filters and bundle origin are passed through as given.
     */
    @NonNull
    private InternalCreateBundleRequest convertToInnerRequestMultiSources(
            @NonNull CreateBundleSourceRequest request) {
        List<InnerSource<?>> innerSources = innerSources(request.getSources());
        return new InternalCreateBundleRequest(innerSources, request.getFilters(),
                ApplicationContextUtils.getBundleOrigin());
    }

    /**
     * Same conversion for updates, built from add_sources, which validateSources requires to be
     * non-empty.
     */
    @NonNull
    private InternalUpdateBundleRequest convertToInnerRequestMultiSources(
            @NonNull UpdateBundleSourceRequest request) {
        List<InnerSource<?>> innerSources = innerSources(request.getAddSources());

        return new InternalUpdateBundleRequest(innerSources, request.getFilters(),
                ApplicationContextUtils.getBundleOrigin());
    }

    @NonNull
    private List<InnerSource<?>> innerSources(@NonNull List<Map<?, ?>> sources) {
        // The input order is kept and null or empty maps are skipped, so a list made only of such
        // entries gives an empty result even though validation saw a non-empty list.
        List<InnerSource<?>> innerSources = new ArrayList<>();
        for (Map<?, ?> source : sources) {
            if (Objects.isNull(source) || source.isEmpty()) {
                continue;
            }
            InnerSource<?> innerSource = convertInternalSource(source);
            innerSources.add(innerSource);
        }
        return innerSources;
    }

    @NonNull
    private InnerSource<?> convertInternalSource(@NonNull Map<?, ?> source) {
        // source_type is required in every map; when the key is missing, calling toString on the
        // null value throws NullPointerException.
        String sourceTypeVal = source.get(SOURCE_TYPE).toString();

        // Matching ignores case through upper-casing, so "aql" becomes AQL, and an unknown value
        // throws IllegalArgumentException.
        BundleSourceType sourceType = BundleSourceType.valueOf(sourceTypeVal.toUpperCase());
        // The flag has to be a JSON boolean: when it is absent or null the result is false, and a
        // non-Boolean value such as the string "true" fails the cast with ClassCastException.
        boolean skipDockerManifestResolution = BooleanUtils.isTrue((Boolean) source.get(SKIP_DOCKER_MANIFEST_RESOLUTION));
        // This switch expression has no default branch, so its cases cover every BundleSourceType
        // constant, and adding a constant will not compile until it is handled here.
        return switch (sourceType) {
            case AQL ->
                    createInternalSource(BundleInputAQLModel.class, source, BundleSourceType.AQL, skipDockerManifestResolution);
            case BUILDS ->
                    createInternalSource(BundleInputBuildsModel.class, source, BundleSourceType.BUILDS, skipDockerManifestResolution);
            case ARTIFACTS ->
                    createInternalSource(BundleInputArtifactsModel.class, source, BundleSourceType.ARTIFACTS, skipDockerManifestResolution);
            // release bundle sources always skip docker manifest resolution
            case RELEASE_BUNDLES ->
                    createInternalSource(BundleInputBundlesModel.class, source, BundleSourceType.RELEASE_BUNDLES, true);
            case PACKAGES ->
                    createInternalSource(BundleInputPackagesModel.class, source, BundleSourceType.PACKAGES, skipDockerManifestResolution);
        };
    }

    /**
     * Converts the raw map into the model with snake-case naming and validates it before wrapping;
     * unlike parseBundleSource, a conversion error here is not rewrapped as a bad request.
     */
    @NonNull
    private <T> InnerSource<T> createInternalSource(@NonNull Class<T> clazz, @NonNull Map<?, ?> source,
                                                    @NonNull BundleSourceType sourceType,
                                                    boolean skipDockerManifestResolution) {
        T input = BundleJsonUtils.convertSnakeCase(source, clazz);
        apiInputValidator.validate(input);
        return new InnerSource<>(input, sourceType, skipDockerManifestResolution);
    }

    /**
     * Single-source counterpart in which the one parsed source becomes a one-element list and the
     * skip flag comes from the request itself, so a RELEASE_BUNDLES source keeps that flag instead
     * of being forced to true as in the multi-source path.
     */
    @NonNull
    private <T> InternalCreateBundleRequest createInternalRequest(@NonNull Class<T> clazz,
                                                                  @NonNull BundleSourceType sourceType,
                                                                  @NonNull CreateBundleSourceRequest request) {
        T input = parseBundleSource(clazz, request);
        apiInputValidator.validate(input);

        InnerSource<T> innerSource = new InnerSource<>(input, sourceType, request.isSkipDockerManifestResolution());
        return new InternalCreateBundleRequest(List.of(innerSource), request.getFilters(),
                ApplicationContextUtils.getBundleOrigin());
    }

    /**
     * Parses the top-level source into the model class chosen by the caller.
     */
    @NonNull
    private <T> T parseBundleSource(@NonNull Class<T> clazz, @NonNull CreateBundleSourceRequest request) {
        try {
            return BundleJsonUtils.convertSnakeCase(request.getSource(), clazz);
        } catch (BundleInternalServerException e) {
            // A conversion failure is reported as a bad request about the 'source' contents, with
            // the original exception kept as its cause.
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid 'source' contents");
        }
    }

    /**
     * Checks that exactly one of source or sources is set, that source comes with a source type,
     * and that sources is not empty. The order matters: when the last check calls
     * getSources().isEmpty(), the first check has already ruled out a null list, since source is
     * null there.
     */
    private void validateSources(@NonNull CreateBundleSourceRequest request) {
        if (request.getSource() == null && request.getSources() == null) {
            throw BundleExceptionFactory.buildBadRequestException("Bad request: ['missing 'source' or 'sources' field']");
        }
        if (request.getSource() != null && request.getSources() != null) {
            throw BundleExceptionFactory.buildBadRequestException("Bad request: ['Both 'source' and 'sources' fields are provided']");
        }
        if (request.getSource() != null && request.getSourceType() == null) {
            throw BundleExceptionFactory.buildBadRequestException("Bad request: ['Missing 'source_type' field']");
        }
        if (request.getSource() == null && request.getSources().isEmpty()) {
            throw BundleExceptionFactory.buildBadRequestException("Bad request: ['Empty 'sources' field']");
        }
    }
    /**
     * Updates accept only add_sources, and a null or empty list is rejected before any context is
     * built.
     */
    private void validateSources(@NonNull UpdateBundleSourceRequest request) {
        if (CollectionUtils.isEmpty(request.getAddSources())) {
            throw BundleExceptionFactory.buildBadRequestException("Bad request: ['Missing or empty 'add_sources' field']");
        }
    }
}
