package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.bundle.BundleGetByArtifactCommand;
import com.jalrenor.bh.command.bundle.BundleGetHeadVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetNamesCommand;
import com.jalrenor.bh.command.bundle.BundleGetPermissionsCommand;
import com.jalrenor.bh.command.bundle.BundleGetRetentionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionDependenciesCommand;
import com.jalrenor.bh.command.bundle.BundleTagCommand;
import com.jalrenor.bh.command.bundle.base.BundleDeleteTxCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetArtifactInCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetCurrentStageCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetLatestReleasedVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetNamesCommandInternal;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionDetailsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetVersionsInternalCommand;
import com.jalrenor.bh.command.bundle.internal.BundleRunMigrationsCommand;
import com.jalrenor.bh.command.bundle.internal.DraftBundleGetManifestCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.dao.BundleAuditRecordDao;
import com.jalrenor.bh.dao.converter.BundleDatabaseConverter;
import com.jalrenor.bh.graphql.BundleApplicationClient;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.scheduler.manager.BundleCleanupScheduleManager;
import com.jalrenor.bh.scheduler.manager.BundleMigrationManager;
import com.jalrenor.bh.scheduler.manager.BundlePromotionXrayScheduleManager;
import com.jalrenor.bh.scheduler.manager.BundleXrayScheduleManager;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleApplicationService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleCleanupService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleRetentionService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.validator.BundleApiInputValidator;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoKeysService;
import java.util.Objects;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/*
 * Spring bean factory methods that build the bundle services, validators,
 * schedule managers and commands, passing their collaborators in after null checks.
 */
@EnableAsync
@Configuration
public class BundleServiceBeansConfig {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @Bean
    public BundlePromotionService bundlePromotionService(
            @NonNull final BundlePromotionRecordService promotionRecordService,
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePromotionArtifactRecordService promotionArtifactRecordService,
            @NonNull final BundleCopyService bundleCopyService,
            @NonNull final BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundlePromotionService(
                this.bridgeToArtifactory,
                bundleRecordService,
                promotionRecordService,
                promotionArtifactRecordService,
                bundleCopyService,
                bundleSourcesPermissionValidator);
    }

    @Bean
    public BundlePropertiesService bundlePropertiesService(
        @NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundlePropertiesService(
                this.bridgeToArtifactory,
                bundleSysConfigService);
    }

    @Bean
    public BundleConfigService bundleConfigService(
            @NonNull final BundleAccessService bundleAccessService,
            @NonNull final BundleSysConfigService bundleSysConfigService,
            @NonNull final CryptoKeysService cryptoKeysService) {
        return new BundleConfigService(
            bundleAccessService,
            bundleSysConfigService,
            cryptoKeysService);
    }

    @Bean
    public BundleCleanupService bundleCleanupService(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundleSysConfigService bundleSysConfigService,
            @NonNull final BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull final BundleDeleteTxCommand bundleDeleteTxCommand) {

        return new BundleCleanupService(
                bundleRecordService,
                bundlePromotionRecordService,
                bundleSysConfigService,
                bundleDeletePromotionTxCommand,
                bundleDeleteTxCommand);
    }

    @Bean
    public BundleEventPublisherService bundleEventPublisherService() {
        return new BundleEventPublisherService(this.bridgeToArtifactory);
    }

    @Bean
    public BundleApplicationService bundleApplicationService(
            @NonNull final BundleApplicationClient bundleApplicationClient) {

        return new BundleApplicationService(bundleApplicationClient);
    }

    @Bean
    public BundleAuditService bundleAuditService(
            @NonNull final BundleAuditRecordDao bundleAuditRecordDao,
            @NonNull final BundlePlatformService bundlePlatformService) {
        return new BundleAuditService(bundleAuditRecordDao, bundlePlatformService);
    }

    @Bean
    public BundleApiInputValidator bundleApiInputValidator(
            @NonNull final BundleSysConfigService bundleSysConfigService,
            @NonNull final BundleMigrationConfig bundleMigrationConfig) {
        return new BundleApiInputValidator(bundleSysConfigService, bundleMigrationConfig);
    }

    @Bean
    public BundlePathValidator bundlePathValidator() {
        return new BundlePathValidator(this.bridgeToArtifactory);
    }

    @Bean
    public BundlePermissionValidatorFactory bundlePermissionValidatorFactory() {
        return new BundlePermissionValidatorFactory(this.bridgeToArtifactory);
    }

    @Bean
    public BundleSourcesPermissionValidator bundleSourcesPermissionValidator() {
        return new BundleSourcesPermissionValidator(this.bridgeToArtifactory);
    }

    @Bean
    public BundleSourceRepositoryValidator bundleSourceRepositoryValidator() {
        return new BundleSourceRepositoryValidator(this.bridgeToArtifactory);
    }

    @Bean
    public BundleSourceValidator bundleSourceValidator() {
        return new BundleSourceValidator(this.bridgeToArtifactory);
    }

    @Bean
    public BundleDatabaseConverter bundleDatabaseConverter(@NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundleDatabaseConverter(this.bridgeToArtifactory, bundleSysConfigService);
    }

    @Bean
    public BundleCleanupScheduleManager bundleCleanupScheduleManager(@NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundleCleanupScheduleManager(this.bridgeToArtifactory, bundleSysConfigService);
    }

    @Bean
    public BundleXrayScheduleManager bundleXrayScheduleManager(@NonNull final BundlePlatformService bundlePlatformService) {
        return new BundleXrayScheduleManager(this.bridgeToArtifactory, bundlePlatformService);
    }

    @Bean
    public BundlePromotionXrayScheduleManager bundlePromotionXrayScheduleManager(
            @NonNull final BundlePlatformService bundlePlatformService) {
        return new BundlePromotionXrayScheduleManager(this.bridgeToArtifactory, bundlePlatformService);
    }

    @Bean
    public BundleMigrationManager bundleMigrationManager() {
        return new BundleMigrationManager(this.bridgeToArtifactory);
    }

    @Bean
    public BundleMigrationConfig bundleMigrationConfig(@NonNull final BundleAccessService bundleAccessService) {
        return new BundleMigrationConfig(bundleAccessService, BundleMigrationConfig.buildRetryPolicy());
    }

    @Bean
    public BundleRunMigrationsCommand bundleRunMigrationsCommand(
            @NonNull final BundleMigrationHandler bundleMigrationHandler) {

        return new BundleRunMigrationsCommand(bundleMigrationHandler);
    }

    @Bean
    public BundleGetCurrentStageCommand bundleGetCurrentStageCommand(
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetCurrentStageCommand(
                bundlePromotionRecordService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetLatestReleasedVersionsCommand bundleGetLatestReleasedVersionsCommand(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetLatestReleasedVersionsCommand(
                bundleRecordService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetArtifactInCurrentStageCommand bundleGetArtifactInCurrentStageCommand(
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService) {

        return new BundleGetArtifactInCurrentStageCommand(bundlePromotionRecordService,
                bundlePromotionArtifactRecordService);
    }

    @Bean
    public DraftBundleGetManifestCommand getDraftManifestCommand(@NonNull final BundleManifestService bundleManifestService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new DraftBundleGetManifestCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetNamesCommand bundleGetNamesCommand(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundleAccessService bundleAccessService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetNamesCommand(
                bundleRecordService,
                bundleAccessService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetNamesCommandInternal bundleGetNamesCommandInternal(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundleAccessService bundleAccessService) {

        return new BundleGetNamesCommandInternal(
                bundleRecordService,
                bundleAccessService);
    }

    @Bean
    public BundleGetVersionsInternalCommand bundleGetVersionsInternalCommand(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundleEnvironmentService bundleEnvironmentService,
            @NonNull final BundlePromotionAuditService bundlePromotionAuditService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetVersionsInternalCommand(
                bundleRecordService,
                bundleEnvironmentService,
                bundlePromotionAuditService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetVersionDetailsCommand bundleGetVersionDetailsCommand(
            @NonNull final BundleAuditService bundleAuditService,
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundleEnvironmentService environmentService,
            @NonNull final BundleArtifactRecordService bundleArtifactRecordService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetVersionDetailsCommand(
                bundleAuditService,
                bundleRecordService,
                environmentService,
                bundleArtifactRecordService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetHeadVersionCommand bundleGetHeadVersionCommand(
            @NonNull final BundleDescriptorService bundleDescriptorService,
            @NonNull final BundlePathValidator bundlePathValidator,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetHeadVersionCommand(
                bundleDescriptorService,
                bundlePathValidator,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetVersionCommand bundleGetVersionCommand(
            @NonNull final BundleDescriptorService bundleDescriptorService,
            @NonNull final BundlePathValidator bundlePathValidator,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetVersionCommand(
                bundleDescriptorService,
                bundlePathValidator,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetVersionDependenciesCommand bundleGetVersionDependenciesCommand(
            @NonNull final BundleDescriptorService bundleDescriptorService,
            @NonNull final BundlePathValidator bundlePathValidator,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetVersionDependenciesCommand(
                bundleDescriptorService,
                bundlePathValidator,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetRetentionCommand bundleGetRetentionCommand(
            @NonNull final BundleRetentionService bundleRetentionService,
            @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleGetRetentionCommand(
                bundleRetentionService,
                permissionValidator);
    }

    @Bean
    public BundleGetByArtifactCommand bundleGetByArtifactCommand(
        @NonNull final BundleRecordService bundleRecordService,
        @NonNull final BundleEnvironmentService environmentService,
        @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleGetByArtifactCommand(
                bundleRecordService,
                environmentService,
                permissionValidator);
    }

    @Bean
    public BundleGetPermissionsCommand bundleGetPermissionsCommand(
        @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleGetPermissionsCommand(
                permissionValidator);
    }

    @Bean
    public BundleTagCommand bundleTagCommand(
        @NonNull final BundleRecordService bundleRecordService,
        @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleTagCommand(
                bundleRecordService,
                permissionValidator);
    }
}
