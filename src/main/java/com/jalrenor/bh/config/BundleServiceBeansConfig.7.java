package com.jalrenor.bh.config;
import com.jalrenor.bh.command.audit.BundleCreateAuditCommand;
import com.jalrenor.bh.command.audit.BundleGetAuditsCommand;
import com.jalrenor.bh.command.evidence.BundleCreateEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleDeleteEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleGetEvidenceCommand;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleDeletePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionBundlesByArtifactCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsBundlesByEnvCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionCommand;
import com.jalrenor.bh.command.util.BundleGetAllEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetBuildRelationCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetSigningKeysCommand;
import com.jalrenor.bh.command.util.BundleGetSourceBuildCommand;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.listener.BundleStorageEventListener;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.migrator.m01.BundleManifestV1Migration;
import com.jalrenor.bh.migration.migrator.m01.BundleManifestV1MigrationTx;
import com.jalrenor.bh.migration.migrator.m02.BundlePromotionManifestV1Migration;
import com.jalrenor.bh.migration.migrator.m02.BundlePromotionManifestV1MigrationTx;
import com.jalrenor.bh.migration.migrator.m03.BundleAuditMigration;
import com.jalrenor.bh.migration.migrator.m03.BundleAuditMigrationTx;
import com.jalrenor.bh.migration.migrator.m04.BundlePromotionAuditMigration;
import com.jalrenor.bh.migration.migrator.m04.BundlePromotionAuditMigrationTx;
import com.jalrenor.bh.migration.migrator.m05.BundlePromotionTimestampAuditMigration;
import com.jalrenor.bh.migration.migrator.m05.BundlePromotionTimestampAuditMigrationTx;
import com.jalrenor.bh.migration.migrator.m06.BundleManifestV2Migration;
import com.jalrenor.bh.migration.migrator.m06.BundleManifestV2MigrationTx;
import com.jalrenor.bh.migration.migrator.m07.BundlePromotionManifestV3Migration;
import com.jalrenor.bh.migration.migrator.m07.BundlePromotionManifestV3MigrationTx;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.resource.BundlePromotionResource;
import com.jalrenor.bh.resource.internal.BundleAuditResource;
import com.jalrenor.bh.resource.internal.BundleConfigResource;
import com.jalrenor.bh.resource.internal.BundleEvidenceResource;
import com.jalrenor.bh.resource.internal.BundleUtilsResource;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleFederationService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.validator.BundleApiInputValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Spring bean definitions for the bundle service.
 */
@EnableAsync
@Configuration
public class BundleServiceBeansConfig {
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;

    @Bean
    public BundleEvidenceResource bundleEvidenceResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleGetEvidenceCommand getEvidenceCommand,
            @NonNull BundleCreateEvidenceCommand createEvidenceCommand,
            @NonNull BundleDeleteEvidenceCommand deleteEvidenceCommand) {
        return new BundleEvidenceResource(apiInputValidator, getEvidenceCommand, createEvidenceCommand, deleteEvidenceCommand);
    }

    @Bean
    public BundlePromotionResource bundlePromotionResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleCreatePromotionCommand createPromotionCommand,
            @NonNull BundleGetPromotionsCommand getPromotionsCommand,
            @NonNull BundleGetPromotionCommand getPromotionCommand,
            @NonNull BundleGetPromotionStatusCommand getPromotionStatusCommand,
            @NonNull BundleDeletePromotionCommand deletePromotionCommand,
            @NonNull BundleGetPromotionBundlesByArtifactCommand getPromotionBundlesByArtifactCommand,
            @NonNull BundleGetPromotionsBundlesByEnvCommand getPromotionsBundlesByEnvCommand,
            @NonNull BundleRollbackLastPromotionCommand rollbackPromotionCommand) {
        return new BundlePromotionResource(apiInputValidator, createPromotionCommand, getPromotionsCommand, getPromotionCommand,
                getPromotionStatusCommand, deletePromotionCommand, getPromotionBundlesByArtifactCommand, getPromotionsBundlesByEnvCommand,
                rollbackPromotionCommand);
    }

    @Bean
    public BundleGetPromotionsBundlesByEnvCommand bundleGetPromotionsBundlesByEnvCommand(@NonNull BundlePromotionRecordService bundlePromotionRecordService,
                                                                                        @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetPromotionsBundlesByEnvCommand(bundlePromotionRecordService, permissionValidator);
    }

    @Bean
    public BundleConfigResource bundleConfigResource(@NonNull BundleApiInputValidator apiInputValidator) {
        return new BundleConfigResource(apiInputValidator);
    }

    @Bean
    public BundleUtilsResource bundleUtilsResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleGetSigningKeysCommand getSigningKeysCommand,
            @NonNull BundleGetSourceBuildCommand getSourceBuildCommand,
            @NonNull BundleGetEnvironmentCommand getEnvironmentCommand,
            @NonNull BundleGetEnvironmentsCommand getEnvironmentsCommand,
            @NonNull BundleGetAllEnvironmentsCommand getAllEnvironmentsCommand,
            @NonNull BundleGetBuildRelationCommand getBuildRelationCommand) {
        return new BundleUtilsResource(apiInputValidator, getSigningKeysCommand, getSourceBuildCommand, getEnvironmentCommand, getEnvironmentsCommand, getAllEnvironmentsCommand, getBuildRelationCommand);
    }

    @Bean
    public BundleAuditResource bundleAuditResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleCreateAuditCommand createAuditCommand,
            @NonNull BundleGetAuditsCommand getAuditsCommand) {
        return new BundleAuditResource(apiInputValidator, createAuditCommand, getAuditsCommand);
    }

    @Bean
    public BundleStorageEventListener bundleStorageEventListener(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleFederationService bundleFederationService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundlePromotionService bundlePromotionService) {
        return new BundleStorageEventListener(bundleRecordService, bundleFederationService, bundleEventPublisherService, bundlePromotionService);
    }

    @Bean
    public BundleManifestV1Migration bundleManifestV1Migration(@NonNull BundleMigrationTx<BundleRecordV1> bundleManifestV1MigrationTx,
                                                               @NonNull BundleMigrationService bundleMigrationService,
                                                               @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleManifestV1Migration(bundleManifestV1MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleManifestV1MigrationTx bundleManifestV1MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                   @NonNull BundlePlatformService bundlePlatformService,
                                                                   @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleManifestV1MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundlePlatformService, bundleEnvelopeService);
    }

    @Bean
    public BundlePromotionManifestV1Migration bundlePromotionManifestV1Migration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionManifestV1MigrationTx,
                                                                                 @NonNull BundleMigrationService bundleMigrationService,
                                                                                 @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionManifestV1Migration(bundlePromotionManifestV1MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionManifestV1MigrationTx bundlePromotionManifestV1MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                                     @NonNull BundlePlatformService bundlePlatformService,
                                                                                     @NonNull BundleManifestService bundleManifestService,
                                                                                     @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundlePromotionManifestV1MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundlePlatformService, bundleManifestService, bundleEnvelopeService);
    }

    @Bean
    public BundleAuditMigration bundleAuditMigration(@NonNull BundleMigrationTx<BundleRecordV1> bundleAuditMigrationTx,
                                                     @NonNull BundleMigrationService bundleMigrationService,
                                                     @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditMigration(bundleAuditMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleAuditMigrationTx bundleAuditMigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                         @NonNull BundlePlatformService bundlePlatformService) {
        return new BundleAuditMigrationTx(bundleMigrationService, bundlePlatformService);
    }

    @Bean
    public BundlePromotionAuditMigration bundlePromotionAuditMigration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionAuditMigrationTx,
                                                                       @NonNull BundleMigrationService bundleMigrationService,
                                                                       @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionAuditMigration(bundlePromotionAuditMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionAuditMigrationTx bundlePromotionAuditMigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                           @NonNull BundlePlatformService bundlePlatformService) {
        return new BundlePromotionAuditMigrationTx(bundleMigrationService, bundlePlatformService);
    }

    @Bean
    public BundlePromotionTimestampAuditMigration bundlePromotionTimestampAuditMigration(@NonNull BundleMigrationTx<AuditRecord> bundlePromotionTimestampAuditMigrationTx,
                                                                                         @NonNull BundleMigrationService bundleMigrationService,
                                                                                         @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionTimestampAuditMigration(bundlePromotionTimestampAuditMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionTimestampAuditMigrationTx bundlePromotionTimestampAuditMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionTimestampAuditMigrationTx(bundleMigrationService);
    }

    @Bean
    public BundleManifestV2Migration bundleEvcV2Migration(@NonNull BundleMigrationTx<BundleRecordV1> bundleManifestV2MigrationTx,
                                                          @NonNull BundleMigrationService bundleMigrationService,
                                                          @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleManifestV2Migration(bundleManifestV2MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleManifestV2MigrationTx bundleManifestV2MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                   @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleManifestV2MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundleEnvelopeService);
    }

    @Bean
    public BundlePromotionManifestV3Migration bundlePromotionManifestV3Migration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionManifestV3MigrationTx,
                                                                                 @NonNull BundleMigrationService bundleMigrationService,
                                                                                 @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionManifestV3Migration(bundlePromotionManifestV3MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionManifestV3MigrationTx bundlePromotionManifestV3MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                                     @NonNull BundleManifestService bundleManifestService,
                                                                                     @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                                     @NonNull BundlePromotionManifestService bundlePromotionManifestService) {
        return new BundlePromotionManifestV3MigrationTx(bundleMigrationService, bundleManifestService, bundleEnvelopeService, bundlePromotionManifestService);
    }
}
