package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsAsyncCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsTxCommand;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.dao.BundleArtifactRecordDao;
import com.jalrenor.bh.dao.BundleAuditRecordDao;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.http.BundleAccessHttpClient;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.dao.BundleMigrationAuditDao;
import com.jalrenor.bh.migration.dao.BundleMigrationDao;
import com.jalrenor.bh.scheduler.handler.BundlePromotionXrayHandler;
import com.jalrenor.bh.scheduler.handler.BundleXrayHandler;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundleFederationService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleRetentionService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.BundleUpdateLockService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.lock.BundleLockServiceImpl;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import com.jalrenor.cs.service.CryptoKeysService;
import java.util.List;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Holds the shared service fields and the Spring bean factory methods
 * that build the bundle services, DAOs, commands and handlers from those
 * fields and from each other.
 */
@EnableAsync
@Configuration
public class BundleServiceBeansConfig {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final CryptoKeysService cryptoKeysService;
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;

    @Bean
    public BundleQueryFactory bundleQueryFactory() {
        return new BundleQueryFactory(bridgeToArtifactory);
    }

    @Bean
    public BundleRecordDao bundleRecordDao(@NonNull BundleQueryFactory bundleQueryFactory, @NonNull BundleArtifactRecordDao bundleArtifactRecordDao) {
        return new BundleRecordDao(bridgeToArtifactory, bundleQueryFactory, bundleArtifactRecordDao);
    }

    @Bean
    public BundlePromotionRecordDao bundlePromotionRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundlePromotionRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    @Bean
    public BundleArtifactRecordDao bundleArtifactRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundleArtifactRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    @Bean
    public BundlePromotionArtifactRecordDao bundlePromotionArtifactRecordDao() {
        return new BundlePromotionArtifactRecordDao(bridgeToArtifactory);
    }

    @Bean
    public BundleAuditRecordDao bundleAuditRecordDao() {
        return new BundleAuditRecordDao(bridgeToArtifactory);
    }

    @Bean
    public BundleAccessService bundleAccessService() {
        return new BundleAccessService(bridgeToArtifactory);
    }

    @Bean
    public BundleSysConfigService bundleSysConfigService() {
        return new BundleSysConfigService(bridgeToArtifactory);
    }

    @Bean
    public BundlePlatformService bundlePlatformService() {
        return new BundlePlatformService(bridgeToArtifactory);
    }

    @Bean
    public BundleEvidenceService bundleEvidenceService(@NonNull BundleSysConfigService bundleSysConfigService) {
        return new BundleEvidenceService(bridgeToArtifactory, bundleSysConfigService);
    }

    @Bean
    public BundleBuildService bundleBuildService(@NonNull BundleConfigService bundleConfigService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleBuildService(bridgeToArtifactory, bundleConfigService, bundleSourcesPermissionValidator);
    }

    @Bean
    public BundleRepositoryService bundleRepositoryService(@NonNull BundleAccessService bundleAccessService) {
        return new BundleRepositoryService(bridgeToArtifactory, bundleAccessService);
    }

    @Bean
    public BundleEnvelopeService bundleEnvelopeService(@NonNull BundlePathValidator bundlePathValidator) {
        return new BundleEnvelopeService(bridgeToArtifactory, bundlePathValidator, cryptoDsseSignaturesService);
    }

    @Bean
    public BundleMigrationHandler bundleMigrationHandler(@NonNull BundleMigrationConfig migrationConfig, @NonNull List<BundleMigration<?>> bundleMigrations) {
        return new BundleMigrationHandler(migrationConfig, bundleMigrations);
    }

    @Bean
    public BundleMigrationDao bundleMigrationDao() {
        return new BundleMigrationDao(bridgeToArtifactory);
    }

    @Bean
    public BundleMigrationAuditDao bundleMigrationAuditDao() {
        return new BundleMigrationAuditDao(bridgeToArtifactory);
    }

    @Bean
    public BundleMigrationService bundleMigrationService(@NonNull CryptoKeysService cryptoKeysService, @NonNull BundleMigrationDao bundleMigrationDao,
                                                         @NonNull BundleMigrationAuditDao bundleMigrationAuditDao, @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleMigrationService(cryptoKeysService, bundleMigrationDao, bundleMigrationAuditDao, bundleEnvelopeService);
    }

    @Bean
    public BundleCopyService bundleCopyService(@NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCopyService(bridgeToArtifactory, bundleMetricsRegistry);
    }

    @Bean
    public BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand(@NonNull BundleCopyService bundleCopyService, @NonNull BundleRecordService bundleRecordService) {
        return new BundleCopyArtifactsTxCommand(bundleCopyService, bundleRecordService);
    }

    @Bean
    public BundleCopyArtifactsAsyncCommand bundleCopyArtifactsAsyncCommand(@NonNull BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand,
                                                                           @NonNull BundleRecordService bundleRecordService) {
        return new BundleCopyArtifactsAsyncCommand(bundleCopyArtifactsTxCommand, bundleRecordService);
    }

    @Bean
    public BundleCopyArtifactsCommand bundleCopyArtifactsCommand(@NonNull BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand,
                                                                 @NonNull BundleCopyArtifactsAsyncCommand bundleCopyArtifactsAsyncCommand,
                                                                 @NonNull BundleRecordService bundleRecordService, @NonNull BundleManifestService bundleManifestService,
                                                                 @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                                 @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleCopyArtifactsCommand(bundleCopyArtifactsTxCommand, bundleCopyArtifactsAsyncCommand, bundleRecordService,
                bundleManifestService, bridgeToArtifactory, bundlePermissionValidatorFactory, bundleSourcesPermissionValidator);
    }

    @Bean
    public BundleXrayService bundleXrayService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleDescriptorService bundleDescriptorService) {
        return new BundleXrayService(bridgeToArtifactory, bundleRecordService, bundleDescriptorService);
    }

    @Bean
    public BundleXrayHandler bundleXrayHandler(@NonNull BundleRecordService bundleRecordService, @NonNull BundleXrayService bundleXrayService) {
        return new BundleXrayHandler(bridgeToArtifactory, bundleRecordService, bundleXrayService);
    }

    @Bean
    public BundlePromotionXrayHandler bundlePromotionXrayHandler(@NonNull BundleCreatePromotionCommand bundleCreatePromotionCommand,
                                                                 @NonNull BundlePromotionRecordService bundlePromotionRecordService,
                                                                 @NonNull BundleRecordService bundleRecordService,
                                                                 @NonNull BundleEventPublisherService bundleEventPublisherService) {
        return new BundlePromotionXrayHandler(bridgeToArtifactory, bundleCreatePromotionCommand, bundlePromotionRecordService, bundleRecordService, bundleEventPublisherService);
    }

    @Bean
    public BundleEnvironmentService bundleEnvironmentService(@NonNull BundleAccessService bundleAccessService, @NonNull BundleSysConfigService bundleSysConfigService,
                                                             @NonNull BundleAccessHttpClient bundleAccessHttpClient) {
        return new BundleEnvironmentService(bridgeToArtifactory, bundleAccessService, bundleSysConfigService, bundleAccessHttpClient);
    }

    @Bean
    public BundleFederationService bundleFederationService(@NonNull BundleAuditService auditService, @NonNull BundleBuildService bundleBuildService,
                                                           @NonNull BundleRecordService bundleRecordService, @NonNull BundleManifestService bundleManifestService,
                                                           @NonNull BundleDescriptorService bundleDescriptorService,
                                                           @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundleFederationService(bridgeToArtifactory, auditService, bundleBuildService, bundleRecordService,
                bundleManifestService, bundleDescriptorService, bundleArtifactRecordService);
    }

    @Bean
    public BundleDeletionService bundleDeletionService(@NonNull BundleXrayService bundleXrayService, @NonNull BundleSysConfigService bundleSysConfigService,
                                                       @NonNull BundleManifestService bundleManifestService, @NonNull BundleBuildService bundleBuildService,
                                                       @NonNull BundleRecordDao bundleRecordDao) {
        return new BundleDeletionService(bridgeToArtifactory, bundleXrayService, bundleSysConfigService, bundleManifestService, bundleBuildService, bundleRecordDao);
    }

    @Bean
    public BundlePackageService bundlePackageService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundlePackageService(bridgeToArtifactory, bundleRecordService, bundleArtifactRecordService);
    }

    @Bean
    public BundleDescriptorService bundleDescriptorService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundleDescriptorService(bridgeToArtifactory, bundleRecordService, bundleArtifactRecordService);
    }

    @Bean
    public BundleRetentionService bundleRetentionService(@NonNull BundleRecordService bundleRecordService) {
        return new BundleRetentionService(bundleRecordService);
    }

    @Bean
    public BundleUpdateLockService bundleUpdateLockService(@NonNull BundleSysConfigService bundleSysConfigService) {
        int lockTimeoutSecs = bundleSysConfigService.getReleaseBundleUpdateLockTimeoutSecs();
        BundleLockServiceImpl bundleLockService = new BundleLockServiceImpl(bridgeToArtifactory, "rbv2-bundle-update", lockTimeoutSecs);
        return new BundleUpdateLockService(bundleLockService);
    }

    @Bean
    public BundleRecordService bundleRecordService(@NonNull BundleRecordDao bundleRecordDao, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                   @NonNull BundleAuditService bundleAuditService, @NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundlePlatformService platformService) {
        return new BundleRecordService(bundleRecordDao, bundlePermissionValidatorFactory, bundleAuditService, bundleSysConfigService, platformService);
    }

    @Bean
    public BundlePromotionRecordService bundlePromotionRecordService(@NonNull BundlePromotionRecordDao bundlePromotionRecordDao,
                                                                     @NonNull BundleRecordService bundleRecordService, @NonNull BundleAuditService bundleAuditService) {
        return new BundlePromotionRecordService(bundlePromotionRecordDao, bundleRecordService, bundleAuditService);
    }

    @Bean
    public BundleArtifactRecordService bundleArtifactRecordService(@NonNull BundleArtifactRecordDao bundleArtifactRecordDao) {
        return new BundleArtifactRecordService(bundleArtifactRecordDao);
    }

    @Bean
    public BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService(@NonNull BundlePromotionArtifactRecordDao bundlePromotionArtifactRecordDao) {
        return new BundlePromotionArtifactRecordService(bundlePromotionArtifactRecordDao);
    }
}
