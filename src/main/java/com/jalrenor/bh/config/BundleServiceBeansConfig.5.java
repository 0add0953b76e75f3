package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleCreateTargetsPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleDeleteMovedArtifactsCommand;
import com.jalrenor.bh.command.promotion.BundleDeletePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreatePromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreatePromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreateTargetsPromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreateTargetsPromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundlePromotionXrayCommand;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.service.received.BundleReceivedService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import java.util.Objects;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@Configuration
public class BundleServiceBeansConfig {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    // Promotion
    @Bean
    public BundlePromotionXrayCommand bundlePromotionXrayCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleXrayService bundleXrayService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        return new BundlePromotionXrayCommand(
                bridgeToArtifactory, bundlePromotionRecordService, bundleXrayService, bundleRecordService,
                bundleEventPublisherService, bundleMetricsRegistry, bundleBackofficeMetricLogger);
    }

    @Bean
    public BundleDeleteMovedArtifactsCommand bundleDeleteMovedArtifactsCommand(
            @NonNull BundlePromotionRecordService promotionRecordService,
            @NonNull BundlePromotionService promotionService,
            @NonNull BundleMetricsRegistry metricsRegistry) {
        return new BundleDeleteMovedArtifactsCommand(
                bridgeToArtifactory, promotionRecordService, promotionService, metricsRegistry);
    }

    @Bean
    public BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand(
            @NonNull BundleDeleteMovedArtifactsCommand bundleDeleteMovedArtifactsCommand,
            @NonNull BundlePromotionService bundlePromotionService,
            @NonNull BundlePropertiesService bundlePropertiesService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePromotionManifestService bundlePromotionManifestService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService) {
        return new BundleCreatePromotionTxCommand(bundleDeleteMovedArtifactsCommand,
                bundlePromotionService, bundlePropertiesService, bundleEventPublisherService,
                bundlePromotionRecordService, bundlePromotionManifestService, bundleBackofficeMetricLogger,
                bundleMetricsRegistry, bundlePromotionArtifactRecordService, bridgeToArtifactory);
    }

    @Bean
    public BundleCreatePromotionAsyncCommand bundleCreatePromotionAsyncCommand(
            @NonNull BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand,
            @NonNull BundlePromotionXrayCommand bundlePromotionXrayCommand) {
        return new BundleCreatePromotionAsyncCommand(bundleCreatePromotionTxCommand, bundlePromotionXrayCommand);
    }

    @Bean
    public BundleCreatePromotionCommand bundleCreatePromotionCommand(
            @NonNull BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand,
            @NonNull BundleCreatePromotionAsyncCommand bundleCreatePromotionAsyncCommand,
            @NonNull BundleCryptoKeysService bundleCryptoKeysService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundleEnvironmentService bundleEnvironmentService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleManifestService bundleManifestService,
            @NonNull BundleSysConfigService bundleSysConfigService,
            @NonNull BundleRepositoryService bundleRepositoryService,
            @NonNull BundlePromotionXrayCommand bundlePromotionXrayCommand,
            @NonNull BundleCreationHandler bundleCreationHandler) {
        return new BundleCreatePromotionCommand(bundleCreatePromotionTxCommand,
                bundleCreatePromotionAsyncCommand, bundleCryptoKeysService, bundleRecordService,
                bundlePromotionRecordService, bundlePlatformService, bundleEnvironmentService,
                bundleEventPublisherService, bundleManifestService, bundleSysConfigService,
                bundleRepositoryService, bundlePromotionXrayCommand, bundlePermissionValidatorFactory, bundleCreationHandler);
    }

    @Bean
    public BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand(
            @NonNull BundlePromotionService bundlePromotionService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePropertiesService bundlePropertiesService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleReceivedService bundleReceivedService,
            @NonNull BundleAuditService bundleAuditService) {
        return new BundleCreateTargetsPromotionTxCommand(bundlePromotionService, bundlePromotionRecordService,
                bundlePropertiesService, bundleMetricsRegistry, bundleReceivedService, bundleAuditService);
    }

    @Bean
    public BundleCreateTargetsPromotionAsyncCommand bundleCreateTargetsPromotionAsyncCommand(
            @NonNull BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand) {
        return new BundleCreateTargetsPromotionAsyncCommand(bundleCreateTargetsPromotionTxCommand);
    }

    @Bean
    public BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand(
            @NonNull BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand,
            @NonNull BundleCreateTargetsPromotionAsyncCommand bundleCreateTargetsPromotionAsyncCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleManifestService bundleManifestService) {
        return new BundleCreateTargetsPromotionCommand(bundleCreateTargetsPromotionTxCommand,
                bundleCreateTargetsPromotionAsyncCommand, bundleRecordService, bundlePromotionRecordService,
                bundlePlatformService, bundleManifestService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand(
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundlePromotionService bundlePromotionService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleAuditService bundleAuditService) {
        return new BundleDeletePromotionTxCommand(bundleDeletionService, bundlePromotionService,
                bundlePromotionRecordService, bundleMetricsRegistry, bundleAuditService);
    }

    @Bean
    public BundleDeletePromotionAsyncCommand bundleDeletePromotionAsyncCommand(
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService) {
        return new BundleDeletePromotionAsyncCommand(bundleDeletePromotionTxCommand, bundlePromotionRecordService);
    }

    @Bean
    public BundleDeletePromotionCommand bundleDeletePromotionCommand(
            @NonNull BundleDeletePromotionAsyncCommand bundleDeletePromotionAsyncCommand,
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleDeletePromotionCommand(bundleDeletePromotionAsyncCommand, bundleDeletePromotionTxCommand,
                bundleAuditService, bundlePromotionRecordService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand(
            @NonNull BundleCreatePromotionCommand bundleCreatePromotionCommand,
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        return new BundleRollbackLastPromotionTxCommand(bundleCreatePromotionCommand,
                bundleDeletePromotionTxCommand, bundleAuditService, bundlePromotionRecordService,
                bundleBackofficeMetricLogger);
    }

    @Bean
    public BundleRollbackLastPromotionAsyncCommand bundleRollbackLastPromotionAsyncCommand(
            @NonNull BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand) {
        return new BundleRollbackLastPromotionAsyncCommand(bundleRollbackLastPromotionTxCommand);
    }

    @Bean
    public BundleRollbackLastPromotionCommand bundleRollbackLastPromotionCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleRollbackLastPromotionAsyncCommand bundleRollbackLastPromotionAsyncCommand,
            @NonNull BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleRollbackLastPromotionCommand(bundleRollbackLastPromotionAsyncCommand,
                bundleRollbackLastPromotionTxCommand, bundleAuditService, bundlePromotionRecordService,
                bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetPromotionCommand bundleGetPromotionCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPromotionCommand(bundlePromotionRecordService, bundlePromotionArtifactRecordService,
                bundlePermissionValidatorFactory);
    }
}
