package com.jalrenor.bh.config;
import com.jalrenor.bh.command.audit.BundleCreateAuditCommand;
import com.jalrenor.bh.command.audit.BundleGetAuditsCommand;
import com.jalrenor.bh.command.bundle.BundleDeleteCommand;
import com.jalrenor.bh.command.bundle.BundleGetByArtifactCommand;
import com.jalrenor.bh.command.bundle.BundleGetDetailsCommand;
import com.jalrenor.bh.command.bundle.BundleGetExistsCommand;
import com.jalrenor.bh.command.bundle.BundleGetGroupsCommand;
import com.jalrenor.bh.command.bundle.BundleGetHeadVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetNamesCommand;
import com.jalrenor.bh.command.bundle.BundleGetPermissionsCommand;
import com.jalrenor.bh.command.bundle.BundleGetRetentionCommand;
import com.jalrenor.bh.command.bundle.BundleGetSignatureCommand;
import com.jalrenor.bh.command.bundle.BundleGetStatusCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionDependenciesCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionLatestCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionsCommand;
import com.jalrenor.bh.command.bundle.BundleTagCommand;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleFinalizeBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateBaseCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetArtifactInCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetBuildKeysCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewFiltersCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetGraphCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetLatestReleasedVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetNamesCommandInternal;
import com.jalrenor.bh.command.bundle.internal.BundleGetOverviewsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackageVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackagesCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetStagesBoardCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionDetailsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionsInternalCommand;
import com.jalrenor.bh.command.bundle.internal.BundleRunMigrationsCommand;
import com.jalrenor.bh.command.bundle.internal.DraftBundleGetManifestCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionBundlesByArtifactCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
import com.jalrenor.bh.command.util.BundleGetAllEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetBuildRelationCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetSigningKeysCommand;
import com.jalrenor.bh.command.util.BundleGetSourceBuildCommand;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.resource.BundleResource;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.internal.BundleInternalResource;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.validator.BundleApiInputValidator;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoKeysService;
import java.util.Objects;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Bean factory methods which wire the bundle command, service, validator and resource beans together.
 */
@EnableAsync
@Configuration
public class BundleServiceBeansConfig {

    private final CryptoKeysService cryptoKeysService;

    /*
     * Commands
     */
    @Bean
    public BundleGetPromotionsCommand bundleGetPromotionsCommand(@NonNull BundlePromotionService bundlePromotionService, @NonNull BundlePromotionRecordService bundlePromotionRecordService, @NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPromotionsCommand(bundlePromotionService, bundlePromotionRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetPromotionStatusCommand bundleGetPromotionStatusCommand(@NonNull BundleRecordService bundleRecordService, @NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPromotionStatusCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetPromotionBundlesByArtifactCommand bundleGetPromotionBundlesByArtifactCommand(@NonNull BundlePromotionRecordService bundlePromotionRecordService, @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetPromotionBundlesByArtifactCommand(bundlePromotionRecordService, permissionValidator);
    }

    @Bean
    public BundleGetSigningKeysCommand bundleGetSigningKeysCommand(@NonNull BundleConfigService bundleConfigService, @NonNull BundleAccessService bundleAccessService, @NonNull BundleSysConfigService bundleSysConfigService) {
        return new BundleGetSigningKeysCommand(cryptoKeysService, bundleConfigService, bundleAccessService, bundleSysConfigService);
    }

    @Bean
    public BundleGetSourceBuildCommand bundleGetSourceBuildCommand(@NonNull BundleBuildService bundleBuildService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleGetSourceBuildCommand(bundleBuildService, bundleSourcesPermissionValidator);
    }

    @Bean
    public BundleGetBuildRelationCommand bundleGetBuildRelationCommand(@NonNull BundleConfigService bundleConfigService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleGetBuildRelationCommand(bundleConfigService, bundleSourcesPermissionValidator);
    }

    @Bean
    public BundleGetEnvironmentCommand bundleGetEnvironmentCommand(@NonNull BundleManifestService bundleManifestService, @NonNull BundleEnvironmentService bundleEnvironmentService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory, @NonNull BundlePathValidator bundlePathValidator) {
        return new BundleGetEnvironmentCommand(bundleManifestService, bundleEnvironmentService, bundlePermissionValidatorFactory, bundlePathValidator);
    }

    @Bean
    public BundleGetEnvironmentsCommand bundleGetEnvironmentsCommand(@NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetEnvironmentsCommand(bundleEnvironmentService);
    }

    @Bean
    public BundleGetAllEnvironmentsCommand bundleGetAllEnvironmentsCommand(@NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetAllEnvironmentsCommand(bundleEnvironmentService);
    }

    @Bean
    public BundleGetGroupsCommand bundleGetGroupsCommand(@NonNull BundleRecordService bundleRecordService, @NonNull BundleAccessService bundleAccessService, @NonNull BundleRepositoryService bundleRepositoryService, @NonNull BundleMetricsRegistry metricsRegistry) {
        return new BundleGetGroupsCommand(bundleRecordService, bundleAccessService, bundleRepositoryService, metricsRegistry);
    }

    @Bean
    public BundleCreateAuditCommand bundleCreateAuditCommand(@NonNull BundleAuditService auditCommand, @NonNull BundlePermissionValidatorFactory permissionValidator, @NonNull BundleRecordService recordService, @NonNull BundlePlatformService platformService) {
        return new BundleCreateAuditCommand(auditCommand, permissionValidator, recordService, platformService);
    }

    @Bean
    public BundleGetAuditsCommand bundleGetAuditsCommand(@NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory, @NonNull BundleRecordService bundleRecordService, @NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetAuditsCommand(bundleAuditService, bundleRecordService, bundlePermissionValidatorFactory, bundleEnvironmentService);
    }

    /*
     * Resources
     */
    @Bean
    public BundleCreationHandler bundleCreationHandler(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreateBaseCommand bundleCreateBaseCommand, @NonNull BundleUpdateBaseCommand bundleUpdateBaseCommand, @NonNull BundleFinalizeBaseCommand bundleFinalizeBaseCommand) {
        return new BundleCreationHandler(apiInputValidator, bundleCreateBaseCommand, bundleUpdateBaseCommand, bundleFinalizeBaseCommand);
    }

    @Bean
    public BundleResource bundleResource(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreationHandler bundleCreationHandler, @NonNull BundleGetNamesCommand getNamesCommand, @NonNull BundleGetVersionCommand getVersionCommand, @NonNull BundleGetVersionLatestCommand getVersionLatestCommand, @NonNull BundleGetVersionsCommand getVersionsCommand, @NonNull BundleGetSignatureCommand getSignatureCommand, @NonNull BundleGetStatusCommand getStatusCommand, @NonNull BundleGetGroupsCommand getGroupsCommand, @NonNull BundleDeleteCommand deleteCommand, @NonNull BundleGetByArtifactCommand getReleaseBundleByArtifactCommand, @NonNull BundleTagCommand tagCommand, @NonNull BundleCopyArtifactsCommand copyArtifactsCommand) {
        return new BundleResource(apiInputValidator, bundleCreationHandler, getNamesCommand, getVersionCommand, getVersionLatestCommand, getVersionsCommand, getSignatureCommand, getStatusCommand, getGroupsCommand, deleteCommand, getReleaseBundleByArtifactCommand, tagCommand, copyArtifactsCommand);
    }

    @Bean
    public BundleInternalResource bundleInternalResource(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreationHandler bundleCreationHandler, @NonNull BundleGetGraphCommand getGraphCommand, @NonNull BundleGetBuildKeysCommand getBuildKeysCommand, @NonNull BundleGetOverviewsCommand getOverviewsCommand, @NonNull BundleGetStagesBoardCommand getVersionsPromotionsCommand, @NonNull BundleGetPackagesCommand getPackagesCommand, @NonNull BundleGetPackageVersionsCommand getPackageVersionsCommand, @NonNull BundleGetDetailsCommand getDetailsCommand, @NonNull BundleGetContentViewCommand getContentViewCommand, @NonNull BundleGetContentViewFiltersCommand getContentViewFiltersCommand, @NonNull BundleGetPermissionsCommand getPermissionsCommand, @NonNull BundleGetNamesCommandInternal getNamesCommand, @NonNull BundleGetVersionDetailsCommand getVersionDetailsCommand, @NonNull BundleGetVersionsInternalCommand getVersionsInternalCommand, @NonNull BundleRunMigrationsCommand runMigrationsCommand, @NonNull BundleGetCurrentStageCommand getCurrentEnvCommand, @NonNull BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand, @NonNull BundleGetArtifactInCurrentStageCommand getArtifactInCurrentStageCommand, @NonNull DraftBundleGetManifestCommand getDraftManifestCommand, @NonNull BundleGetHeadVersionCommand getHeadVersionCommand, @NonNull BundleGetVersionDependenciesCommand getDependenciesCommand, @NonNull BundleGetExistsCommand getExistsCommand, @NonNull BundleGetRetentionCommand getRetentionCommand) {
        return new BundleInternalResource(apiInputValidator, bundleCreationHandler, getGraphCommand, getBuildKeysCommand, getOverviewsCommand, getVersionsPromotionsCommand, getPermissionsCommand, getPackagesCommand, getPackageVersionsCommand, getDetailsCommand, getContentViewCommand, getContentViewFiltersCommand, getNamesCommand, getVersionDetailsCommand, getVersionsInternalCommand, runMigrationsCommand, getCurrentEnvCommand, getLatestReleasedVersionsCommand, getArtifactInCurrentStageCommand, getDraftManifestCommand, getHeadVersionCommand, getDependenciesCommand, getExistsCommand, getRetentionCommand);
    }
}
