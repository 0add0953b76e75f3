package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.bundle.BundleGetDetailsCommand;
import com.jalrenor.bh.command.bundle.BundleGetExistsCommand;
import com.jalrenor.bh.command.bundle.BundleGetSignatureCommand;
import com.jalrenor.bh.command.bundle.BundleGetStatusCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionLatestCommand;
import com.jalrenor.bh.command.bundle.BundleGetVersionsCommand;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorAql;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorArtifacts;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBuilds;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBundles;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorPackages;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceDataCollector;
import com.jalrenor.bh.command.bundle.create.BundleCreateTxCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateTxCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetBuildKeysCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetGraphCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetOverviewsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetStagesBoardCommand;
import com.jalrenor.bh.command.evidence.BundleGetEvidenceCommand;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Bundle service bean configuration, declaring the Spring beans for the bundle commands,
 * manifest services and source collectors.
 */
@Configuration
@EnableAsync
public class BundleServiceBeansConfig {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @Bean
    public BundleGetVersionsCommand bundleGetVersionsCommand(@NonNull BundleRecordService bundleRecordService,
                                                             @NonNull BundleAuditService bundleAuditService,
                                                             @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                             @NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetVersionsCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory, bundleEnvironmentService);
    }

    @Bean
    public BundleGetGraphCommand bundleGetGraphCommand(@NonNull BundlePackageService bundlePackageService,
                                                       @NonNull BundleEvidenceService bundleEvidenceService, @NonNull BundleRecordService bundleRecordService,
                                                       @NonNull BundleEnvironmentService bundleEnvironmentService,
                                                       @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                       @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetGraphCommand(bundlePackageService,
                bundleEvidenceService, bundleRecordService,
                bundleEnvironmentService,
                bundleArtifactRecordService,
                permissionValidator);
    }

    @Bean
    public BundleGetBuildKeysCommand bundleGetBuildKeysCommand(@NonNull BundleRecordService bundleRecordService,
                                                               @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetBuildKeysCommand(bundleRecordService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetOverviewsCommand bundleGetOverviewsCommand(@NonNull BundleRepositoryService bundleRepositoryService, @NonNull BundleAuditService bundleAuditService) {
        return new BundleGetOverviewsCommand(bundleRepositoryService, bundleAuditService);
    }

    @Bean
    public BundleGetStagesBoardCommand bundleGetStagesBoardCommand(@NonNull BundleRecordService bundleRecordService,
                                                                   @NonNull BundleAccessService bundleAccessService,
                                                                   @NonNull BundleSysConfigService bundleSysConfigService,
                                                                   @NonNull BundleEnvironmentService bundleEnvironmentService,
                                                                   @NonNull BundlePromotionAuditService bundlePromotionAuditService,
                                                                   @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetStagesBoardCommand(bundleAccessService, bundleRecordService, bundleSysConfigService,
                bundleEnvironmentService, bundlePromotionAuditService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetSignatureCommand bundleGetSignatureCommand(@NonNull BundleManifestService bundleManifestService,
                                                               @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetSignatureCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetEvidenceCommand bundleGetEvidenceCommand(@NonNull BundleManifestService bundleManifestService,
                                                             @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetEvidenceCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetDetailsCommand bundleGetDetailsCommand(@NonNull BundleRecordService bundleRecordService,
                                                           @NonNull BundleManifestService bundleManifestService,
                                                           @NonNull BundleEnvironmentService environmentService,
                                                           @NonNull BundleArtifactRecordService artifactRecordService,
                                                           @NonNull BundlePermissionValidatorFactory permissionValidator,
                                                           @NonNull BundlePathValidator pathValidator) {
        return new BundleGetDetailsCommand(bundleRecordService,
                bundleManifestService, environmentService,
                artifactRecordService, permissionValidator, pathValidator);
    }

    @Bean
    public BundleGetExistsCommand bundleGetExistsCommand(@NonNull BundleRecordService bundleRecordService,
                                                         @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetExistsCommand(bundleRecordService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetStatusCommand bundleGetStatusCommand(@NonNull BundleRecordService bundleRecordService,
                                                         @NonNull BundleAuditService bundleAuditService,
                                                         @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetStatusCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetVersionLatestCommand bundleGetVersionLatestCommand(@NonNull BundleGetVersionCommand getVersionCommand,
                                                                       @NonNull BundleRecordService bundleRecordService,
                                                                       @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetVersionLatestCommand(getVersionCommand, bundleRecordService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleManifestService bundleManifestService(@NonNull CryptoDsseSignaturesService cryptoService,
                                                       @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                       @NonNull BundleSysConfigService bundleSysConfigService,
                                                       @NonNull BundlePathValidator bundlePathValidator,
                                                       @NonNull BundlePlatformService bundlePlatformService,
                                                       @NonNull BundlePropertiesService bundlePropertiesService,
                                                       @NonNull BundleRecordService bundleRecordService) {
        return new BundleManifestService(
                bridgeToArtifactory,
                cryptoService,
                bundleEnvelopeService,
                bundleSysConfigService,
                bundlePathValidator,
                bundlePlatformService,
                bundlePropertiesService,
                bundleRecordService);
    }

    @Bean
    public BundlePromotionManifestService bundlePromotionManifestService(@NonNull CryptoDsseSignaturesService cryptoService,
                                                                         @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                         @NonNull BundlePathValidator bundlePathValidator,
                                                                         @NonNull BundlePlatformService bundlePlatformService,
                                                                         @NonNull BundleSysConfigService bundleSysConfigService,
                                                                         @NonNull BundleRecordService bundleRecordService) {
        return new BundlePromotionManifestService(
                bridgeToArtifactory,
                cryptoService,
                bundleEnvelopeService,
                bundlePathValidator,
                bundlePlatformService,
                bundleSysConfigService,
                bundleRecordService);
    }

    @Bean
    public BundleSourceDataCollector bundleSourceDataCollector(
            @NonNull BundleSysConfigService bundleSysConfigService,
            @NonNull BundlePackageService bundlePackageService,
            @NonNull BundleSourceCollectorAql bundleSourceCollectorAql,
            @NonNull BundleSourceCollectorArtifacts bundleSourceCollectorArtifacts,
            @NonNull BundleSourceCollectorBuilds bundleSourceCollectorBuilds,
            @NonNull BundleSourceCollectorBundles bundleSourceCollectorBundles,
            @NonNull BundleSourceCollectorPackages bundleSourceCollectorPackages,
            @NonNull BundleSourceValidator bundleSourceValidator) {
        return new BundleSourceDataCollector(bundleSysConfigService, bundlePackageService, bundleSourceCollectorAql, bundleSourceCollectorArtifacts, bundleSourceCollectorBuilds,
                bundleSourceCollectorBundles, bundleSourceCollectorPackages, bundleSourceValidator);
    }

    @Bean
    public BundleCreateTxCommand bundleCreateTxCommand(@NonNull BundleCopyService bundleCopyService,
                                                       @NonNull BundleRecordService bundleRecordService,
                                                       @NonNull BundleConfigService bundleConfigService,
                                                       @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                       @NonNull BundleEventPublisherService bundleEventPublisherService,
                                                       @NonNull BundleDescriptorService bundleDescriptorService,
                                                       @NonNull BundleMetricsRegistry bundleMetricsRegistry,
                                                       @NonNull BundleManifestService bundleManifestService,
                                                       @NonNull BundleBuildService bundleBuildService,
                                                       @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger,
                                                       @NonNull BundleSourceDataCollector bundleSourceDataCollector) {
        return new BundleCreateTxCommand(bundleCopyService,
                bundleRecordService,
                bundleConfigService,
                bundleArtifactRecordService,
                bundleEventPublisherService,
                bundleDescriptorService,
                bundleMetricsRegistry,
                bundleManifestService,
                bundleBuildService,
                bundleBackofficeMetricLogger,
                bundleSourceDataCollector);
    }

    @Bean
    public BundleUpdateTxCommand bundleUpdateTxCommand(@NonNull BundleCopyService bundleCopyService,
                                                       @NonNull BundleRecordService bundleRecordService,
                                                       @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                       @NonNull BundleEventPublisherService bundleEventPublisherService,
                                                       @NonNull BundleManifestService bundleManifestService,
                                                       @NonNull BundleSourceDataCollector bundleSourceDataCollector,
                                                       @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger,
                                                       @NonNull BundleDescriptorService bundleDescriptorService,
                                                       @NonNull BundleMetricsRegistry bundleMetricsRegistry,
                                                       @NonNull BundleSysConfigService bundleSysConfigService,
                                                       @NonNull BundleSourceValidator bundleSourceValidator) {
        return new BundleUpdateTxCommand(bundleRecordService,
                bundleEventPublisherService,
                bundleCopyService,
                bundleArtifactRecordService,
                bundleManifestService,
                bundleSourceDataCollector,
                bundleBackofficeMetricLogger,
                bundleDescriptorService,
                bundleMetricsRegistry,
                bundleSysConfigService,
                bundleSourceValidator);
    }
}
