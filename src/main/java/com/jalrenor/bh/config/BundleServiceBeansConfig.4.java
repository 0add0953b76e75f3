package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.bundle.BundleDeleteCommand;
import com.jalrenor.bh.command.bundle.base.BundleDeleteAsyncCommand;
import com.jalrenor.bh.command.bundle.base.BundleDeleteTxCommand;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorAql;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorArtifacts;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBuilds;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBundles;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorPackages;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceDataCollector;
import com.jalrenor.bh.command.bundle.create.BundleCreateAsyncCommand;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleCreateDryRunCommand;
import com.jalrenor.bh.command.bundle.create.BundleCreateTxCommand;
import com.jalrenor.bh.command.bundle.create.BundleFinalizeBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleFinalizeTxCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateAsyncCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateBaseCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateTxCommand;
import com.jalrenor.bh.command.evidence.BundleCreateEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleDeleteEvidenceCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.BundleUpdateLockService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.permissions.BundleEvidencePermissionValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoKeysService;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class BundleServiceBeansConfig {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    private final CryptoKeysService cryptoKeysService;

    @Bean
    public BundleFinalizeTxCommand bundleFinalizeTxCommand(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleManifestService bundleManifestService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger,
            @NonNull BundleConfigService bundleConfigService,
            @NonNull BundleBuildService bundleBuildService,
            @NonNull BundleDescriptorService bundleDescriptorService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleFinalizeTxCommand(
                bundleEventPublisherService,
                bundleManifestService,
                bundleRecordService,
                bundleConfigService,
                bundleDescriptorService,
                bundleBuildService,
                bundleBackofficeMetricLogger,
                bundleMetricsRegistry
        );
    }

    @Bean
    public BundleCreateAsyncCommand bundleCreateAsyncCommand(
            @NonNull BundleCreateTxCommand bundleCreateTxCommand,
            @NonNull BundleXrayService bundleXrayService) {
        return new BundleCreateAsyncCommand(
                bundleCreateTxCommand,
                bundleXrayService);
    }

    @Bean
    public BundleUpdateAsyncCommand bundleUpdateAsyncCommand(
            @NonNull BundleUpdateTxCommand bundleUpdateTxCommand) {
        return new BundleUpdateAsyncCommand(
                bundleUpdateTxCommand);
    }

    @Bean
    public BundleCreateDryRunCommand bundleCreateDryRunCommand(
            @NonNull BundleSourceDataCollector bundleSourceDataCollector,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCreateDryRunCommand(
                bundleSourceDataCollector,
                bundleMetricsRegistry);
    }

    @Bean
    public BundleCryptoKeysService bundleCryptoKeysService(
            @NonNull BundleSysConfigService bundleSysConfigService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry
            ) {
        return new BundleCryptoKeysService(cryptoKeysService, bundleMetricsRegistry, bundleSysConfigService);
    }

    @Bean
    public BundleCreateBaseCommand bundleCreateBaseCommand(
            @NonNull BundleCreateTxCommand bundleCreateTxCommand,
            @NonNull BundleCreateAsyncCommand bundleCreateAsyncCommand,
            @NonNull BundleCreateDryRunCommand bundleCreateDryRunCommand,
            @NonNull BundleConfigService bundleConfigService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundleRepositoryService bundleRepositoryService,
            @NonNull BundleXrayService bundleXrayService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleCryptoKeysService bundleCryptoKeysService) {
        return new BundleCreateBaseCommand(
                bundleCreateTxCommand,
                bundleCreateAsyncCommand,
                bundleCreateDryRunCommand,
                bundleConfigService,
                bundleRecordService,
                bundlePlatformService,
                bundleRepositoryService,
                bundleXrayService,
                bundlePermissionValidatorFactory,
                bundleCryptoKeysService);
    }

    @Bean
    public BundleUpdateBaseCommand bundleUpdateBaseCommand(
            @NonNull BundleUpdateTxCommand bundleUpdateTxCommand,
            @NonNull BundleUpdateAsyncCommand bundleUpdateAsyncCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleRepositoryService bundleRepositoryService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleUpdateLockService bundleUpdateLockService) {
        return new BundleUpdateBaseCommand(
                bundleUpdateTxCommand,
                bundleUpdateAsyncCommand,
                bundleRecordService,
                bundleRepositoryService,
                bundlePermissionValidatorFactory,
                bundleUpdateLockService);
    }

    @Bean
    public BundleFinalizeBaseCommand bundleFinalizeBaseCommand(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleRepositoryService bundleRepositoryService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleConfigService bundleConfigService,
            @NonNull BundleCryptoKeysService bundleCryptoKeysService,
            @NonNull BundleFinalizeTxCommand bundleFinalizeTxCommand,
            @NonNull BundleXrayService bundleXrayService,
            @NonNull BundleUpdateLockService bundleUpdateLockService) {
        return new BundleFinalizeBaseCommand(
                bundleRecordService,
                bundleConfigService,
                bundlePermissionValidatorFactory,
                bundleCryptoKeysService,
                bundleRepositoryService,
                bundleFinalizeTxCommand,
                bundleXrayService,
                bundleUpdateLockService);
    }

    @Bean
    public BundleEntitlementService bundleEntitlementService() {
        return new BundleEntitlementService(bridgeToArtifactory);
    }

    @Bean
    public BundleSourceCollectorAql bundleSourceCollectorAql(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourcesPermissionValidator sourcesPermissionValidator,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator) {
        return new BundleSourceCollectorAql(
                bridgeToArtifactory,
                sourcesPermissionValidator,
                gatherArtifactsService,
                sourceRepositoryValidator);
    }

    @Bean
    public BundleSourceCollectorArtifacts bundleSourceCollectorArtifacts(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator,
            @NonNull BundleSourcesPermissionValidator permissionValidator) {
        return new BundleSourceCollectorArtifacts(bridgeToArtifactory, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    @Bean
    public BundleSourceCollectorBundles bundleSourceCollectorBundles(
            @NonNull BundleManifestService manifestService,
            @NonNull BundlePermissionValidatorFactory permissionValidator,
            @NonNull BundlePathValidator pathValidator) {
        return new BundleSourceCollectorBundles(manifestService, permissionValidator, pathValidator);
    }

    @Bean
    public BundleSourceCollectorPackages bundleSourceCollectorPackages(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourcesPermissionValidator permissionValidator,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator) {
        return new BundleSourceCollectorPackages(bridgeToArtifactory, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    @Bean
    public BundleSourceCollectorBuilds bundleSourceCollectorBuilds(
            @NonNull BundleBuildService buildService,
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator,
            @NonNull BundleSourcesPermissionValidator permissionValidator) {
        return new BundleSourceCollectorBuilds(buildService, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    @Bean
    public BundleEvidencePermissionValidator bundleEvidencePermissionValidator() {
        return new BundleEvidencePermissionValidator(bridgeToArtifactory);
    }

    @Bean
    public BundleCreateEvidenceCommand bundleCreateEvidenceCommand(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleManifestService bundleManifestService,
            @NonNull BundleEvidencePermissionValidator evidencePermissionValidator) {
        return new BundleCreateEvidenceCommand(bundleRecordService, bundleManifestService, evidencePermissionValidator);
    }

    @Bean
    public BundleDeleteEvidenceCommand bundleDeleteEvidenceCommand(
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundleEvidencePermissionValidator evidencePermissionValidator) {
        return new BundleDeleteEvidenceCommand(bundleDeletionService, evidencePermissionValidator);
    }

    @Bean
    public BundleDeleteTxCommand bundleDeleteTxCommand(
            @NonNull BundleDeletePromotionTxCommand deletePromotionTxCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        return new BundleDeleteTxCommand(
                deletePromotionTxCommand,
                bundleRecordService,
                bundleDeletionService,
                bundleEventPublisherService,
                bundleMetricsRegistry,
                bundlePromotionRecordService,
                bundleBackofficeMetricLogger);
    }

    @Bean
    public BundleDeleteAsyncCommand bundleDeleteAsyncCommand(
            @NonNull BundleDeleteTxCommand bundleDeleteTxCommand,
            @NonNull BundleRecordService bundleRecordService) {
        return new BundleDeleteAsyncCommand(bundleDeleteTxCommand, bundleRecordService);
    }

    @Bean
    public BundleDeleteCommand bundleDeleteCommand(
            @NonNull BundleDeleteAsyncCommand bundleDeleteAsyncCommand,
            @NonNull BundleDeleteTxCommand bundleDeleteTxCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleDeleteCommand(bundleDeleteAsyncCommand, bundleDeleteTxCommand, bundleRecordService,
                bundlePermissionValidatorFactory);
    }

}
