package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.bridge.BundleArtifactoryProducerBridgeImpl;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.listener.BundleStorageEventListener;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.BundleStatisticsRegistry;
import com.jalrenor.bh.metrics.provider.BundleCallHomeProvider;
import com.jalrenor.bh.metrics.provider.BundleOpenMetricsProvider;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.migrator.m08.BundleAuditEventMessageMigration;
import com.jalrenor.bh.migration.migrator.m08.BundleAuditEventMessageMigrationTx;
import com.jalrenor.bh.migration.migrator.m09.BundleCreationStatusMigration;
import com.jalrenor.bh.migration.migrator.m09.BundleCreationStatusMigrationTx;
import com.jalrenor.bh.migration.migrator.m10.BundlePromotionStatusMigration;
import com.jalrenor.bh.migration.migrator.m10.BundlePromotionStatusMigrationTx;
import com.jalrenor.bh.migration.migrator.m11.BundleAuditEventContextMigration;
import com.jalrenor.bh.migration.migrator.m11.BundleAuditEventContextMigrationTx;
import com.jalrenor.bh.migration.migrator.m12.BundlePromotionItemPackageTypeMigration;
import com.jalrenor.bh.migration.migrator.m12.BundlePromotionItemPackageTypeMigrationTx;
import com.jalrenor.bh.migration.migrator.m13.BundleArtifactsMigration;
import com.jalrenor.bh.migration.migrator.m13.BundleArtifactsMigrationTx;
import com.jalrenor.bh.migration.migrator.m14.BundleArtifactsPathNameMigration;
import com.jalrenor.bh.migration.migrator.m14.BundleArtifactsPathNameMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleActionMessage;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.scheduler.handler.BundlePromotionXrayHandler;
import com.jalrenor.bh.scheduler.handler.BundleXrayHandler;
import com.jalrenor.bh.scheduler.manager.BundleCleanupScheduleManager;
import com.jalrenor.bh.scheduler.manager.BundleMigrationManager;
import com.jalrenor.bh.scheduler.manager.BundlePromotionXrayScheduleManager;
import com.jalrenor.bh.scheduler.manager.BundleXrayScheduleManager;
import com.jalrenor.bh.scheduler.starter.BundleCallHomeStarter;
import com.jalrenor.bh.scheduler.starter.BundleCleanupStarter;
import com.jalrenor.bh.scheduler.starter.BundleMigrationStarter;
import com.jalrenor.bh.scheduler.starter.BundlePromotionXrayStarter;
import com.jalrenor.bh.scheduler.starter.BundleStatisticsStarter;
import com.jalrenor.bh.scheduler.starter.BundleXrayStarter;
import com.jalrenor.bh.service.BundleCleanupService;
import com.jalrenor.bh.service.BundleDockerFatManifestService;
import com.jalrenor.bh.service.BundleDockerManifestService;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.validator.BundleEventSubscriptionValidator;
import com.jalrenor.bh.service.webhook.validator.PromotionEventSubscriptionValidator;
import java.util.List;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@Configuration
public class BundleServiceBeansConfig {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @Bean
    public BundleAuditEventMessageMigration bundleAuditEventMessageMigration(@NonNull BundleMigrationTx<BundleActionMessage> bundleAuditEventMessageMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditEventMessageMigration(bundleAuditEventMessageMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleAuditEventMessageMigrationTx bundleAuditEventMessageMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleAuditEventMessageMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundleCreationStatusMigration bundleCreationStatusMigration(@NonNull BundleMigrationTx<BundleRecordV1> bundleCreationStatusMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleCreationStatusMigration(bundleCreationStatusMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleCreationStatusMigrationTx bundleCreationStatusMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleCreationStatusMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundlePromotionStatusMigration bundlePromotionStatusMigration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionStatusMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionStatusMigration(bundlePromotionStatusMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionStatusMigrationTx bundlePromotionStatusMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionStatusMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundleAuditEventContextMigration bundleAuditEventContextMigration(@NonNull BundleMigrationTx<AuditRecord> bundleAuditEventContextMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditEventContextMigration(bundleAuditEventContextMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleAuditEventContextMigrationTx bundleAuditEventContextMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleAuditEventContextMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundlePromotionItemPackageTypeMigration bundlePromotionItemPackageTypeMigration(@NonNull BundleMigrationTx<PromotionArtifactRecord> packageTypePromotionItemMigrationTx,
                                                                                           @NonNull BundleMigrationService bundleMigrationService,
                                                                                           @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionItemPackageTypeMigration(packageTypePromotionItemMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionItemPackageTypeMigrationTx bundlePromotionItemPackageTypeMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionItemPackageTypeMigrationTx(bridgeToArtifactory, bundleMigrationService);
    }

    @Bean
    public BundleArtifactsMigration bundleArtifactsMigration(@NonNull BundleMigrationTx<BundleRecord> bundleArtifactsMigrationTx,
                                                             @NonNull BundleMigrationService bundleMigrationService,
                                                             @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleArtifactsMigration(bundleArtifactsMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleArtifactsMigrationTx bundleArtifactsMigrationTx(@NonNull BundleMigrationService bundleMigrationService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundleArtifactsMigrationTx(bundleMigrationService, bundleArtifactRecordService);
    }

    @Bean
    public BundleArtifactsPathNameMigration bundleArtifactsPathNameMigration(@NonNull BundleMigrationTx<BundleRecord> bundleArtifactsPathNameMigrationTx,
                                                                             @NonNull BundleMigrationService bundleMigrationService,
                                                                             @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleArtifactsPathNameMigration(bundleArtifactsPathNameMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleArtifactsPathNameMigrationTx bundleArtifactsPathNameMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleArtifactsPathNameMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundleArtifactoryProducerBridge bundleArtifactoryProducerBridge(@NonNull BundleRecordService bundleRecordService,@NonNull BundleCleanupService bundleCleanupService,
                                                                           @NonNull BundleXrayHandler bundleXrayHandler,@NonNull BundlePromotionXrayHandler bundlePromotionXrayHandler,
                                                                           @NonNull BundleStorageEventListener bundleStorageEventListener, @NonNull BundleMigrationHandler bundleMigrationHandler,
                                                                           @NonNull List<BundleContextCreatedListener> contextCreatedListeners, @NonNull BundleEntitlementService bundleEntitlementService) {
        return new BundleArtifactoryProducerBridgeImpl(bundleRecordService, bundleCleanupService, bundleXrayHandler, bundlePromotionXrayHandler, bundleStorageEventListener, bundleMigrationHandler, contextCreatedListeners, bundleEntitlementService);
    }

    @Bean
    public BundleEventSubscriptionValidator bundleEventSubscriptionValidator(){
        return new BundleEventSubscriptionValidator();
    }

    @Bean
    public PromotionEventSubscriptionValidator promotionEventSubscriptionValidator(){
        return new PromotionEventSubscriptionValidator();
    }

    @Bean
    public BundleCallHomeProvider bundleCallHomeProvider(@NonNull BundleStatisticsRegistry bundleStatisticsRegistry, @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCallHomeProvider(bridgeToArtifactory, bundleStatisticsRegistry, bundleMetricsRegistry);
    }

    @Bean
    public BundleOpenMetricsProvider bundleOpenMetricsProvider(@NonNull BundleMetricsRegistry bundleMetricsRegistry,
                                                               @NonNull BundleSysConfigService bundleSysConfigService) {
        return new BundleOpenMetricsProvider(bundleMetricsRegistry, bundleSysConfigService);
    }

    @Bean
    public BundleMetricsRegistry bundleMetricsRegistry() {
        return new BundleMetricsRegistry();
    }

    @Bean
    public BundleStatisticsRegistry bundleStatisticsRegistry(@NonNull BundleRecordService bundleRecordService,
                                                             @NonNull BundlePromotionRecordService promotionRecordService,
                                                             @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleStatisticsRegistry(bundleRecordService, promotionRecordService, bundleMetricsRegistry);
    }

    @Bean
    public BundleDockerManifestService bundleDockerManifestService() {
        return new BundleDockerManifestService(bridgeToArtifactory);
    }

    @Bean
    public BundleDockerFatManifestService bundleDockerFatManifestService() {
        return new BundleDockerFatManifestService(bridgeToArtifactory);
    }

    @Bean
    public BundleGatherArtifactsService bundleGatherArtifactsService(@NonNull BundleDockerManifestService bundleDockerManifestService,
                                                                     @NonNull BundleDockerFatManifestService bundleDockerFatManifestService) {
        return new BundleGatherArtifactsService(bundleDockerManifestService, bundleDockerFatManifestService);
    }

    @Bean
    public BundleCallHomeStarter bundleCallHomeStarter(@NonNull BundleSysConfigService sysConfigService,
                                                       @NonNull BundleCallHomeProvider bundleCallHomeProvider) {
        return new BundleCallHomeStarter(sysConfigService, bundleCallHomeProvider);
    }

    @Bean
    public BundleStatisticsStarter bundleStatisticsStarter(@NonNull BundleSysConfigService sysConfigService,
                                                           @NonNull BundleStatisticsRegistry bundleStatisticsRegistry) {
        return new BundleStatisticsStarter(sysConfigService, bundleStatisticsRegistry);
    }

    @Bean
    public BundleCleanupStarter bundleCleanupStarter(@NonNull BundleSysConfigService sysConfigService,@NonNull BundleCleanupScheduleManager bundleCleanupScheduleManager){
        return new BundleCleanupStarter(sysConfigService, bundleCleanupScheduleManager);
    }

    @Bean
    public BundleMigrationStarter bundleMigrationStarter(@NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundleMigrationManager bundleMigrationManager, @NonNull BundleMigrationConfig bundleMigrationConfig){
        return new BundleMigrationStarter(bundleSysConfigService, bundleMigrationManager, bundleMigrationConfig);
    }

    @Bean
    public BundleXrayStarter bundleXrayStarter(@NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundleXrayScheduleManager bundleXrayScheduleManager){
        return new BundleXrayStarter(bundleSysConfigService, bundleXrayScheduleManager);
    }

    @Bean
    public BundlePromotionXrayStarter bundlePromotionXrayStarter(@NonNull BundleSysConfigService bundleSysConfigService,
                                                                 @NonNull BundlePromotionXrayScheduleManager bundlePromotionXrayScheduleManager){
        return new BundlePromotionXrayStarter(bundleSysConfigService, bundlePromotionXrayScheduleManager);
    }
}
