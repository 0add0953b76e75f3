/*
 * Builds the bundle subsystem as Spring singletons. The three injected fields feed data-access
 * objects, which feed record services, then domain services, then commands, and finally the REST
 * resources, the storage listener and the producer bridge that expose them. No factory method
 * calls another: each receives its collaborators as parameters, so Spring works out the creation
 * order from those types. Create, update, copy, delete, promotion and rollback each pair a Tx
 * command with an Async command wrapping it, and a top-level command receives both. Migrations
 * come as migration/step pairs, and scheduled jobs as manager/starter pairs.
 */
package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.bridge.BundleArtifactoryProducerBridgeImpl;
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
import com.jalrenor.bh.command.copy.BundleCopyArtifactsAsyncCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsCommand;
import com.jalrenor.bh.command.copy.BundleCopyArtifactsTxCommand;
import com.jalrenor.bh.command.distribution.BundleCloseTransactionCommand;
import com.jalrenor.bh.command.distribution.BundleOpenTransactionCommand;
import com.jalrenor.bh.command.distribution.BundleOpenTransactionTxCommand;
import com.jalrenor.bh.command.evidence.BundleCreateEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleDeleteEvidenceCommand;
import com.jalrenor.bh.command.evidence.BundleGetEvidenceCommand;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleCreateTargetsPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleDeleteMovedArtifactsCommand;
import com.jalrenor.bh.command.promotion.BundleDeletePromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionBundlesByArtifactCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsBundlesByEnvCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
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
import com.jalrenor.bh.command.received.BundleReceivedCommand;
import com.jalrenor.bh.command.util.BundleGetAllEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetBuildRelationCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentCommand;
import com.jalrenor.bh.command.util.BundleGetEnvironmentsCommand;
import com.jalrenor.bh.command.util.BundleGetSigningKeysCommand;
import com.jalrenor.bh.command.util.BundleGetSourceBuildCommand;
import com.jalrenor.bh.dao.BundleArtifactRecordDao;
import com.jalrenor.bh.dao.BundleAuditRecordDao;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.dao.BundleReceivedRecordDao;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.converter.BundleDatabaseConverter;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.graphql.BundleApplicationClient;
import com.jalrenor.bh.graphql.base.BundleOneModelClient;
import com.jalrenor.bh.http.BundleAccessHttpClient;
import com.jalrenor.bh.http.base.BundleHttpClient;
import com.jalrenor.bh.http.provider.BundleAccessTokenProvider;
import com.jalrenor.bh.http.provider.BundleHttpClientProvider;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.listener.BundleStorageEventListener;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.BundleStatisticsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.metrics.provider.BundleCallHomeProvider;
import com.jalrenor.bh.metrics.provider.BundleOpenMetricsProvider;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.dao.BundleMigrationAuditDao;
import com.jalrenor.bh.migration.dao.BundleMigrationDao;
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
import com.jalrenor.bh.resource.BundleDistributionResource;
import com.jalrenor.bh.resource.BundlePromotionResource;
import com.jalrenor.bh.resource.BundleResource;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.internal.BundleAuditResource;
import com.jalrenor.bh.resource.internal.BundleConfigResource;
import com.jalrenor.bh.resource.internal.BundleEvidenceResource;
import com.jalrenor.bh.resource.internal.BundleInternalResource;
import com.jalrenor.bh.resource.internal.BundleReceivedResource;
import com.jalrenor.bh.resource.internal.BundleUtilsResource;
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
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleApplicationService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleCleanupService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleDockerFatManifestService;
import com.jalrenor.bh.service.BundleDockerManifestService;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundleFederationService;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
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
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.service.received.BundleReceivedService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.webhook.validator.BundleEventSubscriptionValidator;
import com.jalrenor.bh.service.webhook.validator.PromotionEventSubscriptionValidator;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.validator.BundleApiInputValidator;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundleEvidencePermissionValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import com.jalrenor.cs.service.CryptoKeysService;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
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
@AllArgsConstructor
public class BundleServiceBeansConfig {

    /**
     * Set once by the Lombok-generated constructor, which Spring calls with the context's bean of
     * this type. Most factory methods below pass this same instance on, so the DAOs, validators,
     * schedule managers and most services built here share one bridge.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    /**
     * Passed straight to BundleCryptoKeysService and BundleGetSigningKeysCommand.
     * bundleMigrationService and bundleConfigService instead declare a parameter of the same type
     * and name that shadows this field, and Spring resolves that parameter by type from the same
     * context.
     */
    private final CryptoKeysService cryptoKeysService;
    /**
     * Given directly to BundleEnvelopeService and to the m01, m02 and m06 migration steps. The two
     * manifest service factories take their own CryptoDsseSignaturesService parameter, resolved by
     * type, rather than reading this field.
     */
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;

    /**
     * One query factory shared by the bundle, promotion, artifact and received record DAOs.
     * Replacing it here changes query building for all four at once.
     */
    @Bean
    public BundleQueryFactory bundleQueryFactory() {
        return new BundleQueryFactory(bridgeToArtifactory);
    }

    @Bean
    public BundleRecordDao bundleRecordDao(@NonNull BundleQueryFactory bundleQueryFactory, @NonNull BundleArtifactRecordDao bundleArtifactRecordDao) {
        // The bridge field comes first in the constructor, ahead of the two injected beans.
        return new BundleRecordDao(bridgeToArtifactory, bundleQueryFactory, bundleArtifactRecordDao);
    }

    /**
     * Its only consumer in this class is bundlePromotionRecordService, so promotion reads from
     * commands go through that service rather than through this DAO.
     */
    @Bean
    public BundlePromotionRecordDao bundlePromotionRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundlePromotionRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    /**
     * bundleRecordDao and bundleArtifactRecordService both receive this same singleton, so a
     * change to its setup affects both the bundle DAO and the artifact record service.
     */
    @Bean
    public BundleArtifactRecordDao bundleArtifactRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundleArtifactRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    /**
     * Unlike the three DAOs above, it is built from the bridge alone, with no query factory. It is
     * consumed only by bundlePromotionArtifactRecordService.
     */
    @Bean
    public BundlePromotionArtifactRecordDao bundlePromotionArtifactRecordDao() {
        return new BundlePromotionArtifactRecordDao(bridgeToArtifactory);
    }

    /**
     * Only bundleAuditService wraps this DAO here. Audit access from commands, migrations and
     * resources therefore goes through that service.
     */
    @Bean
    public BundleAuditRecordDao bundleAuditRecordDao() {
        return new BundleAuditRecordDao(bridgeToArtifactory);
    }

    /**
     * Injected into the repository, environment and config services, the migration config, both
     * names commands, the stages board, the signing keys command and the groups command.
     */
    @Bean
    public BundleAccessService bundleAccessService() {
        return new BundleAccessService(bridgeToArtifactory);
    }

    /**
     * Built from the bridge alone and injected into more beans here than any other service. The
     * only value read from it during wiring is the update lock timeout; the other consumers are
     * handed the service itself.
     */
    @Bean
    public BundleSysConfigService bundleSysConfigService() {
        return new BundleSysConfigService(bridgeToArtifactory);
    }

    /**
     * Consumed by the record and audit services, both Xray schedule managers, both manifest
     * services, the create and promotion commands, the audit command and the m01 to m04 migration
     * steps.
     */
    @Bean
    public BundlePlatformService bundlePlatformService() {
        return new BundlePlatformService(bridgeToArtifactory);
    }

    /**
     * Evidence lookups reach the graph and content-view commands through this service; it reads
     * system settings from the shared sys-config bean.
     */
    @Bean
    public BundleEvidenceService bundleEvidenceService(@NonNull BundleSysConfigService bundleSysConfigService) {
        return new BundleEvidenceService(bridgeToArtifactory, bundleSysConfigService);
    }

    /**
     * Depends on BundleConfigService, which is declared further down. Spring orders creation by
     * these parameters, not by position in the file, so moving methods around changes nothing.
     */
    @Bean
    public BundleBuildService bundleBuildService(@NonNull BundleConfigService bundleConfigService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        // Consumed by federation, deletion, the create and finalize Tx commands, the builds
        // collector and the source-build command.
        return new BundleBuildService(bridgeToArtifactory, bundleConfigService, bundleSourcesPermissionValidator);
    }

    /**
     * Repository checks for create, update, finalize, promotion, groups, overviews and both
     * distribution transaction commands all go through this one instance.
     */
    @Bean
    public BundleRepositoryService bundleRepositoryService(@NonNull BundleAccessService bundleAccessService) {
        return new BundleRepositoryService(bridgeToArtifactory, bundleAccessService);
    }

    /**
     * Combines the bridge, the path validator and the DSSE signature field. Manifest services, the
     * migration service, four migration steps and both distribution transaction commands share it.
     */
    @Bean
    public BundleEnvelopeService bundleEnvelopeService(@NonNull BundlePathValidator bundlePathValidator) {
        return new BundleEnvelopeService(bridgeToArtifactory, bundlePathValidator, cryptoDsseSignaturesService);
    }

    /**
     * Spring fills the list with every bean in the context assignable to BundleMigration<?>,
     * ordered by Spring's usual ordering rules. The handler is then shared by the run-migrations
     * command and the producer bridge.
     */
    @Bean
    public BundleMigrationHandler bundleMigrationHandler(@NonNull BundleMigrationConfig migrationConfig, @NonNull List<BundleMigration<?>> bundleMigrations) {
        return new BundleMigrationHandler(migrationConfig, bundleMigrations);
    }

    /**
     * Like the audit DAO below, it is consumed only by bundleMigrationService.
     */
    @Bean
    public BundleMigrationDao bundleMigrationDao() {
        return new BundleMigrationDao(bridgeToArtifactory);
    }

    /**
     * Kept apart from bundleAuditRecordDao; the migration service receives both migration DAOs
     * together.
     */
    @Bean
    public BundleMigrationAuditDao bundleMigrationAuditDao() {
        return new BundleMigrationAuditDao(bridgeToArtifactory);
    }

    /**
     * The cryptoKeysService parameter shadows the field of the same name. Every migration and
     * migration step below receives this one instance, so its state, if any, is shared across all
     * fourteen migrations.
     */
    @Bean
    public BundleMigrationService bundleMigrationService(@NonNull CryptoKeysService cryptoKeysService, @NonNull BundleMigrationDao bundleMigrationDao,
                                                         @NonNull BundleMigrationAuditDao bundleMigrationAuditDao, @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleMigrationService(cryptoKeysService, bundleMigrationDao, bundleMigrationAuditDao, bundleEnvelopeService);
    }

    /**
     * Reports through the shared metrics registry. Consumers are the copy Tx command, the
     * promotion service and the create and update Tx commands.
     */
    @Bean
    public BundleCopyService bundleCopyService(@NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCopyService(bridgeToArtifactory, bundleMetricsRegistry);
    }

    /**
     * Innermost layer of the copy flow. Both the Async command and the top-level copy command
     * receive this same instance.
     */
    @Bean
    public BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand(@NonNull BundleCopyService bundleCopyService, @NonNull BundleRecordService bundleRecordService) {
        return new BundleCopyArtifactsTxCommand(bundleCopyService, bundleRecordService);
    }

    @Bean
    public BundleCopyArtifactsAsyncCommand bundleCopyArtifactsAsyncCommand(@NonNull BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand,
                                                                           @NonNull BundleRecordService bundleRecordService) {
        return new BundleCopyArtifactsAsyncCommand(bundleCopyArtifactsTxCommand, bundleRecordService);
    }

    /**
     * Receives both the Tx and the Async command, plus validators and manifest access, so it can
     * choose between a direct and a wrapped run.
     */
    @Bean
    public BundleCopyArtifactsCommand bundleCopyArtifactsCommand(@NonNull BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand,
                                                                 @NonNull BundleCopyArtifactsAsyncCommand bundleCopyArtifactsAsyncCommand,
                                                                 @NonNull BundleRecordService bundleRecordService, @NonNull BundleManifestService bundleManifestService,
                                                                 @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                                 @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        // The bridge field sits fifth in the constructor, between the manifest service and the
        // permission factory. Each argument has its own type, so the order must follow the
        // constructor, not the parameter list.
        return new BundleCopyArtifactsCommand(bundleCopyArtifactsTxCommand, bundleCopyArtifactsAsyncCommand, bundleRecordService,
                bundleManifestService, bridgeToArtifactory, bundlePermissionValidatorFactory, bundleSourcesPermissionValidator);
    }

    /**
     * Combines record and descriptor services with the bridge. It is handed to the Xray handler,
     * the deletion service, create, finalize and the promotion Xray command.
     */
    @Bean
    public BundleXrayService bundleXrayService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleDescriptorService bundleDescriptorService) {
        return new BundleXrayService(bridgeToArtifactory, bundleRecordService, bundleDescriptorService);
    }

    /**
     * Its only consumer here is the producer bridge, which passes it to code outside this class.
     */
    @Bean
    public BundleXrayHandler bundleXrayHandler(@NonNull BundleRecordService bundleRecordService, @NonNull BundleXrayService bundleXrayService) {
        return new BundleXrayHandler(bridgeToArtifactory, bundleRecordService, bundleXrayService);
    }

    /**
     * Needs the top-level create-promotion command, which in turn needs the creation handler and
     * the whole create, update and finalize chain. That chain is therefore built before this
     * handler.
     */
    @Bean
    public BundlePromotionXrayHandler bundlePromotionXrayHandler(@NonNull BundleCreatePromotionCommand bundleCreatePromotionCommand,
                                                                 @NonNull BundlePromotionRecordService bundlePromotionRecordService,
                                                                 @NonNull BundleRecordService bundleRecordService,
                                                                 @NonNull BundleEventPublisherService bundleEventPublisherService) {
        // The bridge goes first, then the four beans in parameter order.
        return new BundlePromotionXrayHandler(bridgeToArtifactory, bundleCreatePromotionCommand, bundlePromotionRecordService, bundleRecordService, bundleEventPublisherService);
    }

    /**
     * The only service here that takes the access HTTP client. It is therefore built after the
     * token provider, HTTP client provider and BundleHttpClient chain at the end of the file.
     */
    @Bean
    public BundleEnvironmentService bundleEnvironmentService(@NonNull BundleAccessService bundleAccessService, @NonNull BundleSysConfigService bundleSysConfigService,
                                                             @NonNull BundleAccessHttpClient bundleAccessHttpClient) {
        return new BundleEnvironmentService(bridgeToArtifactory, bundleAccessService, bundleSysConfigService, bundleAccessHttpClient);
    }

    /**
     * The auditService parameter is the shared BundleAuditService singleton under a shorter name.
     * The storage event listener is its only consumer in this class.
     */
    @Bean
    public BundleFederationService bundleFederationService(@NonNull BundleAuditService auditService, @NonNull BundleBuildService bundleBuildService,
                                                           @NonNull BundleRecordService bundleRecordService, @NonNull BundleManifestService bundleManifestService,
                                                           @NonNull BundleDescriptorService bundleDescriptorService,
                                                           @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        // The bridge comes first, ahead of the six service arguments, which keep their parameter
        // order.
        return new BundleFederationService(bridgeToArtifactory, auditService, bundleBuildService, bundleRecordService,
                bundleManifestService, bundleDescriptorService, bundleArtifactRecordService);
    }

    /**
     * Takes bundleRecordDao directly rather than through bundleRecordService. Consumers are the
     * delete-evidence command and the delete and delete-promotion Tx commands.
     */
    @Bean
    public BundleDeletionService bundleDeletionService(@NonNull BundleXrayService bundleXrayService, @NonNull BundleSysConfigService bundleSysConfigService,
                                                       @NonNull BundleManifestService bundleManifestService, @NonNull BundleBuildService bundleBuildService,
                                                       @NonNull BundleRecordDao bundleRecordDao) {
        // Constructor order: bridge, Xray service, sys config, manifest, build service, then the
        // DAO.
        return new BundleDeletionService(bridgeToArtifactory, bundleXrayService, bundleSysConfigService, bundleManifestService, bundleBuildService, bundleRecordDao);
    }

    /**
     * Package lookups for the source data collector, graph, packages, package versions and content
     * view go through this bean.
     */
    @Bean
    public BundlePackageService bundlePackageService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundlePackageService(bridgeToArtifactory, bundleRecordService, bundleArtifactRecordService);
    }

    /**
     * Shared by the Xray service, federation, the three head/version/dependency read commands and
     * the create, update and finalize Tx commands.
     */
    @Bean
    public BundleDescriptorService bundleDescriptorService(@NonNull BundleRecordService bundleRecordService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundleDescriptorService(bridgeToArtifactory, bundleRecordService, bundleArtifactRecordService);
    }

    /**
     * The only service here built without the bridge or system settings; it works only through
     * bundleRecordService.
     */
    @Bean
    public BundleRetentionService bundleRetentionService(@NonNull BundleRecordService bundleRecordService) {
        return new BundleRetentionService(bundleRecordService);
    }

    /**
     * The only factory here that reads a setting while wiring. The timeout is fetched once, so a
     * later change in system config does not reach this lock service until the context is rebuilt.
     */
    @Bean
    public BundleUpdateLockService bundleUpdateLockService(@NonNull BundleSysConfigService bundleSysConfigService) {
        // Named in seconds by the getter. For example, a configured 30 yields a lock service built
        // with 30.
        int lockTimeoutSecs = bundleSysConfigService.getReleaseBundleUpdateLockTimeoutSecs();
        // The lock implementation is built inline rather than as a bean, so nothing else can
        // inject it. The fixed name string is what separates this lock from any other lock made
        // through the bridge.
        BundleLockServiceImpl bundleLockService = new BundleLockServiceImpl(bridgeToArtifactory, "rbv2-bundle-update", lockTimeoutSecs);
        // The update and finalize base commands both receive this singleton, so both work against
        // the same named lock.
        return new BundleUpdateLockService(bundleLockService);
    }

    /**
     * Central record service with the most consumers of any bean here. It pulls in the DAO, the
     * permission factory, audit, sys config and platform services, none of which depend back on
     * it, so no creation cycle arises.
     */
    @Bean
    public BundleRecordService bundleRecordService(@NonNull BundleRecordDao bundleRecordDao, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                   @NonNull BundleAuditService bundleAuditService, @NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundlePlatformService platformService) {
        return new BundleRecordService(bundleRecordDao, bundlePermissionValidatorFactory, bundleAuditService, bundleSysConfigService, platformService);
    }

    /**
     * Combines the promotion DAO with the bundle record and audit services. Every promotion
     * command and the statistics registry read promotions through it.
     */
    @Bean
    public BundlePromotionRecordService bundlePromotionRecordService(@NonNull BundlePromotionRecordDao bundlePromotionRecordDao,
                                                                     @NonNull BundleRecordService bundleRecordService, @NonNull BundleAuditService bundleAuditService) {
        return new BundlePromotionRecordService(bundlePromotionRecordDao, bundleRecordService, bundleAuditService);
    }

    /**
     * A thin wrapper over the artifact DAO. It is also passed to a migration step, so m13 and live
     * reads share one instance.
     */
    @Bean
    public BundleArtifactRecordService bundleArtifactRecordService(@NonNull BundleArtifactRecordDao bundleArtifactRecordDao) {
        return new BundleArtifactRecordService(bundleArtifactRecordDao);
    }

    /**
     * Promotion artifact records are read only through this service, by the promotion service,
     * current-stage lookup, promotion Tx and get-promotion commands.
     */
    @Bean
    public BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService(@NonNull BundlePromotionArtifactRecordDao bundlePromotionArtifactRecordDao) {
        return new BundlePromotionArtifactRecordService(bundlePromotionArtifactRecordDao);
    }

    /**
     * Depends on the copy service and the sources permission validator in addition to the record
     * services.
     */
    @Bean
    public BundlePromotionService bundlePromotionService(
            @NonNull final BundlePromotionRecordService promotionRecordService,
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePromotionArtifactRecordService promotionArtifactRecordService,
            @NonNull final BundleCopyService bundleCopyService,
            @NonNull final BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        // The bundle record service comes before the promotion record service in the constructor,
        // the reverse of the parameter list. Both have distinct types, so the order must follow
        // the constructor, not the parameter list.
        return new BundlePromotionService(
                this.bridgeToArtifactory,
                bundleRecordService,
                promotionRecordService,
                promotionArtifactRecordService,
                bundleCopyService,
                bundleSourcesPermissionValidator);
    }

    /**
     * Consumed by the manifest service and both promotion Tx commands.
     */
    @Bean
    public BundlePropertiesService bundlePropertiesService(
        @NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundlePropertiesService(
                this.bridgeToArtifactory,
                bundleSysConfigService);
    }

    /**
     * Uses the cryptoKeysService parameter, which shadows the field; both resolve to the context
     * bean of that type.
     */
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

    /**
     * Built from the Tx delete commands, not the Async or top-level ones, so cleanup deletes run
     * on the caller's thread.
     */
    @Bean
    public BundleCleanupService bundleCleanupService(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundleSysConfigService bundleSysConfigService,
            @NonNull final BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull final BundleDeleteTxCommand bundleDeleteTxCommand) {

        // Its only consumer here is the producer bridge.
        return new BundleCleanupService(
                bundleRecordService,
                bundlePromotionRecordService,
                bundleSysConfigService,
                bundleDeletePromotionTxCommand,
                bundleDeleteTxCommand);
    }

    /**
     * Built from the bridge alone. Create, update, finalize, delete, promotion, promotion Xray and
     * the storage listener publish through this one instance.
     */
    @Bean
    public BundleEventPublisherService bundleEventPublisherService() {
        return new BundleEventPublisherService(this.bridgeToArtifactory);
    }

    /**
     * The end of the HTTP chain: token provider and client provider feed BundleHttpClient, then
     * BundleOneModelClient, then BundleApplicationClient, and finally this service, which only the
     * content-view command uses.
     */
    @Bean
    public BundleApplicationService bundleApplicationService(
            @NonNull final BundleApplicationClient bundleApplicationClient) {

        return new BundleApplicationService(bundleApplicationClient);
    }

    /**
     * Needs no other service beyond platform, which is why the record service can depend on audit
     * without a cycle.
     */
    @Bean
    public BundleAuditService bundleAuditService(
            @NonNull final BundleAuditRecordDao bundleAuditRecordDao,
            @NonNull final BundlePlatformService bundlePlatformService) {
        return new BundleAuditService(bundleAuditRecordDao, bundlePlatformService);
    }

    /**
     * First constructor argument of the creation handler and of every resource bean below. It also
     * reads the migration config.
     */
    @Bean
    public BundleApiInputValidator bundleApiInputValidator(
            @NonNull final BundleSysConfigService bundleSysConfigService,
            @NonNull final BundleMigrationConfig bundleMigrationConfig) {
        return new BundleApiInputValidator(bundleSysConfigService, bundleMigrationConfig);
    }

    /**
     * Used by the envelope and manifest services, the version read commands, the bundles
     * collector, the environment command and the open-transaction Tx command.
     */
    @Bean
    public BundlePathValidator bundlePathValidator() {
        return new BundlePathValidator(this.bridgeToArtifactory);
    }

    /**
     * Injected into almost every command below. Callers receive this one factory and obtain
     * validators from it as needed.
     */
    @Bean
    public BundlePermissionValidatorFactory bundlePermissionValidatorFactory() {
        return new BundlePermissionValidatorFactory(this.bridgeToArtifactory);
    }

    /**
     * Separate from the factory above. It is used by the build, promotion and copy code, the four
     * artifact collectors, the source-build, build-relation and open-transaction commands.
     */
    @Bean
    public BundleSourcesPermissionValidator bundleSourcesPermissionValidator() {
        return new BundleSourcesPermissionValidator(this.bridgeToArtifactory);
    }

    /**
     * Shared by the AQL, artifacts, packages and builds collectors.
     */
    @Bean
    public BundleSourceRepositoryValidator bundleSourceRepositoryValidator() {
        return new BundleSourceRepositoryValidator(this.bridgeToArtifactory);
    }

    /**
     * Checked both by the source data collector and, separately, by the update Tx command.
     */
    @Bean
    public BundleSourceValidator bundleSourceValidator() {
        return new BundleSourceValidator(this.bridgeToArtifactory);
    }

    /**
     * Built from the bridge and system settings; no other factory in this class takes it as a
     * parameter.
     */
    @Bean
    public BundleDatabaseConverter bundleDatabaseConverter(@NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundleDatabaseConverter(this.bridgeToArtifactory, bundleSysConfigService);
    }

    /**
     * Handed to BundleCleanupStarter, which also reads system settings; the manager itself is
     * built only from the bridge and system settings.
     */
    @Bean
    public BundleCleanupScheduleManager bundleCleanupScheduleManager(@NonNull final BundleSysConfigService bundleSysConfigService) {
        return new BundleCleanupScheduleManager(this.bridgeToArtifactory, bundleSysConfigService);
    }

    /**
     * This manager and the promotion Xray manager are built from the same two inputs and each feed
     * their own starter.
     */
    @Bean
    public BundleXrayScheduleManager bundleXrayScheduleManager(@NonNull final BundlePlatformService bundlePlatformService) {
        return new BundleXrayScheduleManager(this.bridgeToArtifactory, bundlePlatformService);
    }

    @Bean
    public BundlePromotionXrayScheduleManager bundlePromotionXrayScheduleManager(
            @NonNull final BundlePlatformService bundlePlatformService) {
        return new BundlePromotionXrayScheduleManager(this.bridgeToArtifactory, bundlePlatformService);
    }

    /**
     * Taken only by BundleMigrationStarter, together with the migration config.
     */
    @Bean
    public BundleMigrationManager bundleMigrationManager() {
        return new BundleMigrationManager(this.bridgeToArtifactory);
    }

    /**
     * The retry policy comes from a static builder and is made once for the singleton, so every
     * migration that receives this config shares the same policy.
     */
    @Bean
    public BundleMigrationConfig bundleMigrationConfig(@NonNull final BundleAccessService bundleAccessService) {
        return new BundleMigrationConfig(bundleAccessService, BundleMigrationConfig.buildRetryPolicy());
    }

    /**
     * Exposes the migration handler, and so every collected migration, through
     * BundleInternalResource.
     */
    @Bean
    public BundleRunMigrationsCommand bundleRunMigrationsCommand(
            @NonNull final BundleMigrationHandler bundleMigrationHandler) {

        return new BundleRunMigrationsCommand(bundleMigrationHandler);
    }

    /**
     * Current-stage lookup by promotion records; the internal resource receives it under the
     * parameter name getCurrentEnvCommand.
     */
    @Bean
    public BundleGetCurrentStageCommand bundleGetCurrentStageCommand(
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetCurrentStageCommand(
                bundlePromotionRecordService,
                bundlePermissionValidatorFactory);
    }

    /**
     * Reads latest released versions through the record service and checks access through the
     * permission factory.
     */
    @Bean
    public BundleGetLatestReleasedVersionsCommand bundleGetLatestReleasedVersionsCommand(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {

        return new BundleGetLatestReleasedVersionsCommand(
                bundleRecordService,
                bundlePermissionValidatorFactory);
    }

    /**
     * The only command here that takes no permission factory alongside the two promotion services.
     */
    @Bean
    public BundleGetArtifactInCurrentStageCommand bundleGetArtifactInCurrentStageCommand(
            @NonNull final BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull final BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService) {

        return new BundleGetArtifactInCurrentStageCommand(bundlePromotionRecordService,
                bundlePromotionArtifactRecordService);
    }

    /**
     * The bean name comes from the method name, getDraftManifestCommand, not from the type; any
     * lookup by name must use that name.
     */
    @Bean
    public DraftBundleGetManifestCommand getDraftManifestCommand(@NonNull final BundleManifestService bundleManifestService,
            @NonNull final BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new DraftBundleGetManifestCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    /**
     * Public names command, used by BundleResource. It differs from the internal variant below
     * only by the permission factory.
     */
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

    /**
     * Internal variant with no permission factory; BundleInternalResource injects it under the
     * parameter name getNamesCommand.
     */
    @Bean
    public BundleGetNamesCommandInternal bundleGetNamesCommandInternal(
            @NonNull final BundleRecordService bundleRecordService,
            @NonNull final BundleAccessService bundleAccessService) {

        return new BundleGetNamesCommandInternal(
                bundleRecordService,
                bundleAccessService);
    }

    /**
     * Also reads promotion audits, unlike the public versions command, which takes the plain audit
     * service.
     */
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

    /**
     * Combines audit, record, environment and artifact records to build version details for the
     * internal resource.
     */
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

    /**
     * Head version, version and dependencies commands are all built from the same three inputs and
     * differ only in class.
     */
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

    /**
     * Besides BundleResource, this instance is also handed to the latest-version command, which
     * builds on it.
     */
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

    /**
     * The dependencies command goes to BundleInternalResource under the parameter name
     * getDependenciesCommand.
     */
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

    /**
     * The parameter named permissionValidator is the permission validator factory, not a single
     * validator.
     */
    @Bean
    public BundleGetRetentionCommand bundleGetRetentionCommand(
            @NonNull final BundleRetentionService bundleRetentionService,
            @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleGetRetentionCommand(
                bundleRetentionService,
                permissionValidator);
    }

    /**
     * BundleResource injects this under the parameter name getReleaseBundleByArtifactCommand;
     * Spring matches it by type.
     */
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

    /**
     * Needs nothing but the permission factory, so it has no data-service dependency.
     */
    @Bean
    public BundleGetPermissionsCommand bundleGetPermissionsCommand(
        @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleGetPermissionsCommand(
                permissionValidator);
    }

    /**
     * Tagging writes through the record service and checks access through the factory.
     */
    @Bean
    public BundleTagCommand bundleTagCommand(
        @NonNull final BundleRecordService bundleRecordService,
        @NonNull final BundlePermissionValidatorFactory permissionValidator) {

        return new BundleTagCommand(
                bundleRecordService,
                permissionValidator);
    }

    /**
     * Its constructor takes the audit service before the permission factory, matching the
     * parameter order.
     */
    @Bean
    public BundleGetVersionsCommand bundleGetVersionsCommand(@NonNull BundleRecordService bundleRecordService,
                                                             @NonNull BundleAuditService bundleAuditService,
                                                             @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                             @NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetVersionsCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory, bundleEnvironmentService);
    }

    /**
     * Needs the most read-side collaborators of the internal commands: packages, evidence,
     * records, environments and artifacts.
     */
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

    /**
     * Reads build keys through the record service only.
     */
    @Bean
    public BundleGetBuildKeysCommand bundleGetBuildKeysCommand(@NonNull BundleRecordService bundleRecordService,
                                                               @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetBuildKeysCommand(bundleRecordService, bundlePermissionValidatorFactory);
    }

    /**
     * The only command here built from the repository service and audits, with no permission
     * factory.
     */
    @Bean
    public BundleGetOverviewsCommand bundleGetOverviewsCommand(@NonNull BundleRepositoryService bundleRepositoryService, @NonNull BundleAuditService bundleAuditService) {
        return new BundleGetOverviewsCommand(bundleRepositoryService, bundleAuditService);
    }

    /**
     * The internal resource receives this as getVersionsPromotionsCommand, matched by type.
     */
    @Bean
    public BundleGetStagesBoardCommand bundleGetStagesBoardCommand(@NonNull BundleRecordService bundleRecordService,
                                                                   @NonNull BundleAccessService bundleAccessService,
                                                                   @NonNull BundleSysConfigService bundleSysConfigService,
                                                                   @NonNull BundleEnvironmentService bundleEnvironmentService,
                                                                   @NonNull BundlePromotionAuditService bundlePromotionAuditService,
                                                                   @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        // The access service comes first in the constructor, ahead of the record service, the
        // reverse of the parameter order.
        return new BundleGetStagesBoardCommand(bundleAccessService, bundleRecordService, bundleSysConfigService,
                bundleEnvironmentService, bundlePromotionAuditService, bundlePermissionValidatorFactory);
    }

    /**
     * The same instance serves BundleResource and the close-transaction command.
     */
    @Bean
    public BundleGetSignatureCommand bundleGetSignatureCommand(@NonNull BundleManifestService bundleManifestService,
                                                               @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetSignatureCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    /**
     * Reads evidence through the manifest service rather than the evidence service used by the
     * graph and content-view commands.
     */
    @Bean
    public BundleGetEvidenceCommand bundleGetEvidenceCommand(@NonNull BundleManifestService bundleManifestService,
                                                             @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetEvidenceCommand(bundleManifestService, bundlePermissionValidatorFactory);
    }

    /**
     * Combines records, manifest, environments, artifacts and both validators for the internal
     * details view.
     */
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

    /**
     * Existence checks need only the record service and the permission factory.
     */
    @Bean
    public BundleGetExistsCommand bundleGetExistsCommand(@NonNull BundleRecordService bundleRecordService,
                                                         @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetExistsCommand(bundleRecordService, bundlePermissionValidatorFactory);
    }

    /**
     * The same status command is reused by both BundleResource and BundleReceivedResource.
     */
    @Bean
    public BundleGetStatusCommand bundleGetStatusCommand(@NonNull BundleRecordService bundleRecordService,
                                                         @NonNull BundleAuditService bundleAuditService,
                                                         @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetStatusCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    /**
     * Built on the version command bean, so both share one version-read implementation.
     */
    @Bean
    public BundleGetVersionLatestCommand bundleGetVersionLatestCommand(@NonNull BundleGetVersionCommand getVersionCommand,
                                                                       @NonNull BundleRecordService bundleRecordService,
                                                                       @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetVersionLatestCommand(getVersionCommand, bundleRecordService, bundlePermissionValidatorFactory);
    }

    /**
     * Also depends on the record service, so every bean that needs manifests is created after the
     * record service chain.
     */
    @Bean
    public BundleManifestService bundleManifestService(@NonNull CryptoDsseSignaturesService cryptoService,
                                                       @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                       @NonNull BundleSysConfigService bundleSysConfigService,
                                                       @NonNull BundlePathValidator bundlePathValidator,
                                                       @NonNull BundlePlatformService bundlePlatformService,
                                                       @NonNull BundlePropertiesService bundlePropertiesService,
                                                       @NonNull BundleRecordService bundleRecordService) {
        // The bridge comes first, then the seven parameters in order.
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

    /**
     * Unlike the bundle manifest service, it takes no properties service.
     */
    @Bean
    public BundlePromotionManifestService bundlePromotionManifestService(@NonNull CryptoDsseSignaturesService cryptoService,
                                                                         @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                         @NonNull BundlePathValidator bundlePathValidator,
                                                                         @NonNull BundlePlatformService bundlePlatformService,
                                                                         @NonNull BundleSysConfigService bundleSysConfigService,
                                                                         @NonNull BundleRecordService bundleRecordService) {
        // The platform service comes before sys config here, the reverse of the bundle manifest
        // service's order, so the two constructors cannot be filled the same way.
        return new BundlePromotionManifestService(
                bridgeToArtifactory,
                cryptoService,
                bundleEnvelopeService,
                bundlePathValidator,
                bundlePlatformService,
                bundleSysConfigService,
                bundleRecordService);
    }

    /**
     * Gathers all five source collectors plus package and source validation into one object. The
     * create, update and dry-run commands share this instance.
     */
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
        // Constructor order follows the parameter list exactly.
        return new BundleSourceDataCollector(bundleSysConfigService, bundlePackageService, bundleSourceCollectorAql, bundleSourceCollectorArtifacts, bundleSourceCollectorBuilds,
                bundleSourceCollectorBundles, bundleSourceCollectorPackages, bundleSourceValidator);
    }

    /**
     * Innermost layer of bundle creation, with eleven collaborators. The Async and base create
     * commands both hold this same instance.
     */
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
        // Arguments follow the parameter order.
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

    /**
     * Also takes system settings and the source validator, neither of which the create Tx command
     * receives.
     */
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
        // The record service and event publisher come before the copy service in the constructor,
        // unlike the parameter list.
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

    /**
     * Shares the manifest, descriptor, build and config services with create, but has no copy
     * service or source collector.
     */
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
        // The event publisher comes first in the constructor, then the manifest service, then the
        // record service.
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

    /**
     * Wraps the create Tx command and also holds the Xray service.
     */
    @Bean
    public BundleCreateAsyncCommand bundleCreateAsyncCommand(
            @NonNull BundleCreateTxCommand bundleCreateTxCommand,
            @NonNull BundleXrayService bundleXrayService) {
        return new BundleCreateAsyncCommand(
                bundleCreateTxCommand,
                bundleXrayService);
    }

    /**
     * Wraps only the update Tx command, with no Xray service, unlike the create path.
     */
    @Bean
    public BundleUpdateAsyncCommand bundleUpdateAsyncCommand(
            @NonNull BundleUpdateTxCommand bundleUpdateTxCommand) {
        return new BundleUpdateAsyncCommand(
                bundleUpdateTxCommand);
    }

    /**
     * Built from just the source data collector and metrics, with no record, copy or manifest
     * service.
     */
    @Bean
    public BundleCreateDryRunCommand bundleCreateDryRunCommand(
            @NonNull BundleSourceDataCollector bundleSourceDataCollector,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCreateDryRunCommand(
                bundleSourceDataCollector,
                bundleMetricsRegistry);
    }

    /**
     * Wraps the cryptoKeysService field and adds metrics and system settings. Create, finalize and
     * create-promotion use this wrapper rather than the field itself.
     */
    @Bean
    public BundleCryptoKeysService bundleCryptoKeysService(
            @NonNull BundleSysConfigService bundleSysConfigService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry
            ) {
        // The metrics registry comes before sys config in the constructor, the reverse of the
        // parameter order.
        return new BundleCryptoKeysService(cryptoKeysService, bundleMetricsRegistry, bundleSysConfigService);
    }

    /**
     * Top-level create command holding the Tx, Async and dry-run variants together with validation
     * and key services.
     */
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

    /**
     * Update takes the shared lock service, like finalize below, but has no dry-run or Xray
     * dependency.
     */
    @Bean
    public BundleUpdateBaseCommand bundleUpdateBaseCommand(
            @NonNull BundleUpdateTxCommand bundleUpdateTxCommand,
            @NonNull BundleUpdateAsyncCommand bundleUpdateAsyncCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleRepositoryService bundleRepositoryService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleUpdateLockService bundleUpdateLockService) {
        // Arguments follow the parameter order, ending with the lock service.
        return new BundleUpdateBaseCommand(
                bundleUpdateTxCommand,
                bundleUpdateAsyncCommand,
                bundleRecordService,
                bundleRepositoryService,
                bundlePermissionValidatorFactory,
                bundleUpdateLockService);
    }

    /**
     * Finalize has no Async variant here; it holds the Tx command, Xray service and the shared
     * update lock.
     */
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
        // The constructor order differs from the parameter list: config before the permission
        // factory, and the repository service after the key service.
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

    /**
     * Its only consumer here is the producer bridge.
     */
    @Bean
    public BundleEntitlementService bundleEntitlementService() {
        return new BundleEntitlementService(bridgeToArtifactory);
    }

    /**
     * Selects artifacts through AQL.
     */
    @Bean
    public BundleSourceCollectorAql bundleSourceCollectorAql(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourcesPermissionValidator sourcesPermissionValidator,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator) {
        // The permission validator comes second and the gather service third, the reverse of the
        // parameter order.
        return new BundleSourceCollectorAql(
                bridgeToArtifactory,
                sourcesPermissionValidator,
                gatherArtifactsService,
                sourceRepositoryValidator);
    }

    /**
     * The artifacts, packages and builds collectors take the gather service and both validators;
     * only the builds one adds the build service.
     */
    @Bean
    public BundleSourceCollectorArtifacts bundleSourceCollectorArtifacts(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator,
            @NonNull BundleSourcesPermissionValidator permissionValidator) {
        // The bridge first, then the gather service, repository validator and permission
        // validator.
        return new BundleSourceCollectorArtifacts(bridgeToArtifactory, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    /**
     * The one collector here that works from existing bundle manifests instead of the gather
     * service.
     */
    @Bean
    public BundleSourceCollectorBundles bundleSourceCollectorBundles(
            @NonNull BundleManifestService manifestService,
            @NonNull BundlePermissionValidatorFactory permissionValidator,
            @NonNull BundlePathValidator pathValidator) {
        return new BundleSourceCollectorBundles(manifestService, permissionValidator, pathValidator);
    }

    /**
     * Shares its constructor order with the artifacts collector.
     */
    @Bean
    public BundleSourceCollectorPackages bundleSourceCollectorPackages(
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourcesPermissionValidator permissionValidator,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator) {
        return new BundleSourceCollectorPackages(bridgeToArtifactory, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    /**
     * The only collector built without the bridge.
     */
    @Bean
    public BundleSourceCollectorBuilds bundleSourceCollectorBuilds(
            @NonNull BundleBuildService buildService,
            @NonNull BundleGatherArtifactsService gatherArtifactsService,
            @NonNull BundleSourceRepositoryValidator sourceRepositoryValidator,
            @NonNull BundleSourcesPermissionValidator permissionValidator) {
        // The build service comes first in the constructor, then the other three in the same order
        // as the artifacts collector.
        return new BundleSourceCollectorBuilds(buildService, gatherArtifactsService,
                sourceRepositoryValidator, permissionValidator);
    }

    /**
     * A validator separate from the permission factory, used only by the create and delete
     * evidence commands.
     */
    @Bean
    public BundleEvidencePermissionValidator bundleEvidencePermissionValidator() {
        return new BundleEvidencePermissionValidator(bridgeToArtifactory);
    }

    /**
     * Writes evidence through the manifest service after checks by the evidence validator.
     */
    @Bean
    public BundleCreateEvidenceCommand bundleCreateEvidenceCommand(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleManifestService bundleManifestService,
            @NonNull BundleEvidencePermissionValidator evidencePermissionValidator) {
        return new BundleCreateEvidenceCommand(bundleRecordService, bundleManifestService, evidencePermissionValidator);
    }

    /**
     * Deletes through the deletion service rather than the manifest service used for creating
     * evidence.
     */
    @Bean
    public BundleDeleteEvidenceCommand bundleDeleteEvidenceCommand(
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundleEvidencePermissionValidator evidencePermissionValidator) {
        return new BundleDeleteEvidenceCommand(bundleDeletionService, evidencePermissionValidator);
    }

    /**
     * Holds the delete-promotion Tx command. Deleting a bundle can therefore drive promotion
     * deletion in the same call chain, and cleanup shares both instances.
     */
    @Bean
    public BundleDeleteTxCommand bundleDeleteTxCommand(
            @NonNull BundleDeletePromotionTxCommand deletePromotionTxCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        // Arguments follow the parameter order.
        return new BundleDeleteTxCommand(
                deletePromotionTxCommand,
                bundleRecordService,
                bundleDeletionService,
                bundleEventPublisherService,
                bundleMetricsRegistry,
                bundlePromotionRecordService,
                bundleBackofficeMetricLogger);
    }

    /**
     * Wraps the delete Tx command and also keeps the record service.
     */
    @Bean
    public BundleDeleteAsyncCommand bundleDeleteAsyncCommand(
            @NonNull BundleDeleteTxCommand bundleDeleteTxCommand,
            @NonNull BundleRecordService bundleRecordService) {
        return new BundleDeleteAsyncCommand(bundleDeleteTxCommand, bundleRecordService);
    }

    /**
     * Receives both the Async and the Tx delete command. BundleReceivedResource reuses this same
     * instance.
     */
    @Bean
    public BundleDeleteCommand bundleDeleteCommand(
            @NonNull BundleDeleteAsyncCommand bundleDeleteAsyncCommand,
            @NonNull BundleDeleteTxCommand bundleDeleteTxCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleDeleteCommand(bundleDeleteAsyncCommand, bundleDeleteTxCommand, bundleRecordService,
                bundlePermissionValidatorFactory);
    }

    // Promotion
    @Bean
    public BundlePromotionXrayCommand bundlePromotionXrayCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleXrayService bundleXrayService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        // Promotion Xray step. It is held by the promotion Async command and the top-level
        // create-promotion command, which therefore share one instance.
        return new BundlePromotionXrayCommand(
                bridgeToArtifactory, bundlePromotionRecordService, bundleXrayService, bundleRecordService,
                bundleEventPublisherService, bundleMetricsRegistry, bundleBackofficeMetricLogger);
    }

    /**
     * Combines the bridge, promotion records, the promotion service and metrics.
     */
    @Bean
    public BundleDeleteMovedArtifactsCommand bundleDeleteMovedArtifactsCommand(
            @NonNull BundlePromotionRecordService promotionRecordService,
            @NonNull BundlePromotionService promotionService,
            @NonNull BundleMetricsRegistry metricsRegistry) {
        return new BundleDeleteMovedArtifactsCommand(
                bridgeToArtifactory, promotionRecordService, promotionService, metricsRegistry);
    }

    /**
     * Holds the moved-artifacts delete command in addition to the promotion and manifest services.
     */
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
        // The bridge comes last here, unlike most bean constructors in this class, which take it
        // first.
        return new BundleCreatePromotionTxCommand(bundleDeleteMovedArtifactsCommand,
                bundlePromotionService, bundlePropertiesService, bundleEventPublisherService,
                bundlePromotionRecordService, bundlePromotionManifestService, bundleBackofficeMetricLogger,
                bundleMetricsRegistry, bundlePromotionArtifactRecordService, bridgeToArtifactory);
    }

    /**
     * Pairs the promotion Tx command with the promotion Xray command for the Async path.
     */
    @Bean
    public BundleCreatePromotionAsyncCommand bundleCreatePromotionAsyncCommand(
            @NonNull BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand,
            @NonNull BundlePromotionXrayCommand bundlePromotionXrayCommand) {
        return new BundleCreatePromotionAsyncCommand(bundleCreatePromotionTxCommand, bundlePromotionXrayCommand);
    }

    /**
     * Its fourteen collaborators include the creation handler, so creating this bean pulls in the
     * entire create, update and finalize chain. The Xray handler and the rollback Tx command
     * depend on this command.
     */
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
        // The permission factory and creation handler come last in the constructor, while the
        // event publisher moves ahead of the manifest service.
        return new BundleCreatePromotionCommand(bundleCreatePromotionTxCommand,
                bundleCreatePromotionAsyncCommand, bundleCryptoKeysService, bundleRecordService,
                bundlePromotionRecordService, bundlePlatformService, bundleEnvironmentService,
                bundleEventPublisherService, bundleManifestService, bundleSysConfigService,
                bundleRepositoryService, bundlePromotionXrayCommand, bundlePermissionValidatorFactory, bundleCreationHandler);
    }

    /**
     * Uses the received-bundles service and audits, neither of which the source-side promotion Tx
     * command takes.
     */
    @Bean
    public BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand(
            @NonNull BundlePromotionService bundlePromotionService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePropertiesService bundlePropertiesService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleReceivedService bundleReceivedService,
            @NonNull BundleAuditService bundleAuditService) {
        // Arguments follow the parameter order.
        return new BundleCreateTargetsPromotionTxCommand(bundlePromotionService, bundlePromotionRecordService,
                bundlePropertiesService, bundleMetricsRegistry, bundleReceivedService, bundleAuditService);
    }

    /**
     * Wraps only the targets Tx command.
     */
    @Bean
    public BundleCreateTargetsPromotionAsyncCommand bundleCreateTargetsPromotionAsyncCommand(
            @NonNull BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand) {
        return new BundleCreateTargetsPromotionAsyncCommand(bundleCreateTargetsPromotionTxCommand);
    }

    /**
     * The open- and close-transaction commands both hold this same instance.
     */
    @Bean
    public BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand(
            @NonNull BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand,
            @NonNull BundleCreateTargetsPromotionAsyncCommand bundleCreateTargetsPromotionAsyncCommand,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
            @NonNull BundleManifestService bundleManifestService) {
        // The manifest service comes before the permission factory in the constructor.
        return new BundleCreateTargetsPromotionCommand(bundleCreateTargetsPromotionTxCommand,
                bundleCreateTargetsPromotionAsyncCommand, bundleRecordService, bundlePromotionRecordService,
                bundlePlatformService, bundleManifestService, bundlePermissionValidatorFactory);
    }

    /**
     * Cleanup, bundle deletion, promotion deletion and rollback all receive this one Tx command.
     */
    @Bean
    public BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand(
            @NonNull BundleDeletionService bundleDeletionService,
            @NonNull BundlePromotionService bundlePromotionService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleMetricsRegistry bundleMetricsRegistry,
            @NonNull BundleAuditService bundleAuditService) {
        // Arguments follow the parameter order.
        return new BundleDeletePromotionTxCommand(bundleDeletionService, bundlePromotionService,
                bundlePromotionRecordService, bundleMetricsRegistry, bundleAuditService);
    }

    /**
     * Wraps the delete-promotion Tx command and keeps promotion records.
     */
    @Bean
    public BundleDeletePromotionAsyncCommand bundleDeletePromotionAsyncCommand(
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService) {
        return new BundleDeletePromotionAsyncCommand(bundleDeletePromotionTxCommand, bundlePromotionRecordService);
    }

    /**
     * The top-level delete-promotion command also holds audit access.
     */
    @Bean
    public BundleDeletePromotionCommand bundleDeletePromotionCommand(
            @NonNull BundleDeletePromotionAsyncCommand bundleDeletePromotionAsyncCommand,
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        // Arguments follow the parameter order.
        return new BundleDeletePromotionCommand(bundleDeletePromotionAsyncCommand, bundleDeletePromotionTxCommand,
                bundleAuditService, bundlePromotionRecordService, bundlePermissionValidatorFactory);
    }

    /**
     * Rollback builds on the top-level create-promotion command, not on its Tx layer, and also
     * removes promotions through the delete-promotion Tx command.
     */
    @Bean
    public BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand(
            @NonNull BundleCreatePromotionCommand bundleCreatePromotionCommand,
            @NonNull BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleBackofficeMetricLogger bundleBackofficeMetricLogger) {
        // Arguments follow the parameter order.
        return new BundleRollbackLastPromotionTxCommand(bundleCreatePromotionCommand,
                bundleDeletePromotionTxCommand, bundleAuditService, bundlePromotionRecordService,
                bundleBackofficeMetricLogger);
    }

    /**
     * Wraps only the rollback Tx command.
     */
    @Bean
    public BundleRollbackLastPromotionAsyncCommand bundleRollbackLastPromotionAsyncCommand(
            @NonNull BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand) {
        return new BundleRollbackLastPromotionAsyncCommand(bundleRollbackLastPromotionTxCommand);
    }

    /**
     * The promotion record service is the first parameter but the fourth constructor argument.
     */
    @Bean
    public BundleRollbackLastPromotionCommand bundleRollbackLastPromotionCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleRollbackLastPromotionAsyncCommand bundleRollbackLastPromotionAsyncCommand,
            @NonNull BundleRollbackLastPromotionTxCommand bundleRollbackLastPromotionTxCommand,
            @NonNull BundleAuditService bundleAuditService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        // Constructor order: Async, Tx, audit, promotion records, permission factory.
        return new BundleRollbackLastPromotionCommand(bundleRollbackLastPromotionAsyncCommand,
                bundleRollbackLastPromotionTxCommand, bundleAuditService, bundlePromotionRecordService,
                bundlePermissionValidatorFactory);
    }

    /**
     * Reads one promotion with its artifact records.
     */
    @Bean
    public BundleGetPromotionCommand bundleGetPromotionCommand(
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundlePromotionArtifactRecordService bundlePromotionArtifactRecordService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPromotionCommand(bundlePromotionRecordService, bundlePromotionArtifactRecordService,
                bundlePermissionValidatorFactory);
    }

    /*
     * Commands
     */
    @Bean
    public BundleGetPromotionsCommand bundleGetPromotionsCommand(@NonNull BundlePromotionService bundlePromotionService, @NonNull BundlePromotionRecordService bundlePromotionRecordService, @NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        // BundlePromotionResource and BundleReceivedResource share this instance.
        return new BundleGetPromotionsCommand(bundlePromotionService, bundlePromotionRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    /**
     * BundlePromotionResource and BundleDistributionResource share this instance.
     */
    @Bean
    public BundleGetPromotionStatusCommand bundleGetPromotionStatusCommand(@NonNull BundleRecordService bundleRecordService, @NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPromotionStatusCommand(bundleRecordService, bundleAuditService, bundlePermissionValidatorFactory);
    }

    /**
     * Promotion lookup by artifact is built from only promotion records and the permission
     * factory.
     */
    @Bean
    public BundleGetPromotionBundlesByArtifactCommand bundleGetPromotionBundlesByArtifactCommand(@NonNull BundlePromotionRecordService bundlePromotionRecordService, @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetPromotionBundlesByArtifactCommand(bundlePromotionRecordService, permissionValidator);
    }

    /**
     * The only command here that takes the cryptoKeysService field directly.
     */
    @Bean
    public BundleGetSigningKeysCommand bundleGetSigningKeysCommand(@NonNull BundleConfigService bundleConfigService, @NonNull BundleAccessService bundleAccessService, @NonNull BundleSysConfigService bundleSysConfigService) {
        // The field comes first in the constructor, ahead of the three injected beans.
        return new BundleGetSigningKeysCommand(cryptoKeysService, bundleConfigService, bundleAccessService, bundleSysConfigService);
    }

    /**
     * Checks build access through the sources permission validator, not the factory.
     */
    @Bean
    public BundleGetSourceBuildCommand bundleGetSourceBuildCommand(@NonNull BundleBuildService bundleBuildService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleGetSourceBuildCommand(bundleBuildService, bundleSourcesPermissionValidator);
    }

    /**
     * Uses the config service and the sources validator.
     */
    @Bean
    public BundleGetBuildRelationCommand bundleGetBuildRelationCommand(@NonNull BundleConfigService bundleConfigService, @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator) {
        return new BundleGetBuildRelationCommand(bundleConfigService, bundleSourcesPermissionValidator);
    }

    /**
     * Combines manifest, environment, permission and path checks.
     */
    @Bean
    public BundleGetEnvironmentCommand bundleGetEnvironmentCommand(@NonNull BundleManifestService bundleManifestService, @NonNull BundleEnvironmentService bundleEnvironmentService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory, @NonNull BundlePathValidator bundlePathValidator) {
        return new BundleGetEnvironmentCommand(bundleManifestService, bundleEnvironmentService, bundlePermissionValidatorFactory, bundlePathValidator);
    }

    /**
     * Built from the environment service alone, as is the all-environments command.
     */
    @Bean
    public BundleGetEnvironmentsCommand bundleGetEnvironmentsCommand(@NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetEnvironmentsCommand(bundleEnvironmentService);
    }

    @Bean
    public BundleGetAllEnvironmentsCommand bundleGetAllEnvironmentsCommand(@NonNull BundleEnvironmentService bundleEnvironmentService) {
        return new BundleGetAllEnvironmentsCommand(bundleEnvironmentService);
    }

    /**
     * Also records metrics, unlike the other read commands here.
     */
    @Bean
    public BundleGetGroupsCommand bundleGetGroupsCommand(@NonNull BundleRecordService bundleRecordService, @NonNull BundleAccessService bundleAccessService, @NonNull BundleRepositoryService bundleRepositoryService, @NonNull BundleMetricsRegistry metricsRegistry) {
        return new BundleGetGroupsCommand(bundleRecordService, bundleAccessService, bundleRepositoryService, metricsRegistry);
    }

    /**
     * Audit creation also reads records and platform data.
     */
    @Bean
    public BundleCreateAuditCommand bundleCreateAuditCommand(@NonNull BundleAuditService auditService, @NonNull BundlePermissionValidatorFactory permissionValidator, @NonNull BundleRecordService recordService, @NonNull BundlePlatformService platformService) {
        return new BundleCreateAuditCommand(auditService, permissionValidator, recordService, platformService);
    }

    /**
     * Reads audits by environment.
     */
    @Bean
    public BundleGetAuditsCommand bundleGetAuditsCommand(@NonNull BundleAuditService bundleAuditService, @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory, @NonNull BundleRecordService bundleRecordService, @NonNull BundleEnvironmentService bundleEnvironmentService) {
        // The record service comes before the permission factory in the constructor, the reverse
        // of the parameter order.
        return new BundleGetAuditsCommand(bundleAuditService, bundleRecordService, bundlePermissionValidatorFactory, bundleEnvironmentService);
    }

    /*
     * Resources
     */
    @Bean
    public BundleCreationHandler bundleCreationHandler(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreateBaseCommand bundleCreateBaseCommand, @NonNull BundleUpdateBaseCommand bundleUpdateBaseCommand, @NonNull BundleFinalizeBaseCommand bundleFinalizeBaseCommand) {
        // BundleResource, BundleInternalResource and BundleCreatePromotionCommand share this one
        // handler over the create, update and finalize base commands.
        return new BundleCreationHandler(apiInputValidator, bundleCreateBaseCommand, bundleUpdateBaseCommand, bundleFinalizeBaseCommand);
    }

    /**
     * Public bundle API over the creation handler and twelve commands. Several parameter names
     * differ from the bean names, so these are matched by type.
     */
    @Bean
    public BundleResource bundleResource(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreationHandler bundleCreationHandler, @NonNull BundleGetNamesCommand getNamesCommand, @NonNull BundleGetVersionCommand getVersionCommand, @NonNull BundleGetVersionLatestCommand getVersionLatestCommand, @NonNull BundleGetVersionsCommand getVersionsCommand, @NonNull BundleGetSignatureCommand getSignatureCommand, @NonNull BundleGetStatusCommand getStatusCommand, @NonNull BundleGetGroupsCommand getGroupsCommand, @NonNull BundleDeleteCommand deleteCommand, @NonNull BundleGetByArtifactCommand getReleaseBundleByArtifactCommand, @NonNull BundleTagCommand tagCommand, @NonNull BundleCopyArtifactsCommand copyArtifactsCommand) {
        // Arguments follow the parameter order.
        return new BundleResource(apiInputValidator, bundleCreationHandler, getNamesCommand, getVersionCommand, getVersionLatestCommand, getVersionsCommand, getSignatureCommand, getStatusCommand, getGroupsCommand, deleteCommand, getReleaseBundleByArtifactCommand, tagCommand, copyArtifactsCommand);
    }

    /**
     * Internal API over twenty-four collaborators. Its parameters are matched by type, so the
     * parameter names need not equal the bean names.
     */
    @Bean
    public BundleInternalResource bundleInternalResource(@NonNull BundleApiInputValidator apiInputValidator, @NonNull BundleCreationHandler bundleCreationHandler, @NonNull BundleGetGraphCommand getGraphCommand, @NonNull BundleGetBuildKeysCommand getBuildKeysCommand, @NonNull BundleGetOverviewsCommand getOverviewsCommand, @NonNull BundleGetStagesBoardCommand getVersionsPromotionsCommand, @NonNull BundleGetPackagesCommand getPackagesCommand, @NonNull BundleGetPackageVersionsCommand getPackageVersionsCommand, @NonNull BundleGetDetailsCommand getDetailsCommand, @NonNull BundleGetContentViewCommand getContentViewCommand, @NonNull BundleGetContentViewFiltersCommand getContentViewFiltersCommand, @NonNull BundleGetPermissionsCommand getPermissionsCommand, @NonNull BundleGetNamesCommandInternal getNamesCommand, @NonNull BundleGetVersionDetailsCommand getVersionDetailsCommand, @NonNull BundleGetVersionsInternalCommand getVersionsInternalCommand, @NonNull BundleRunMigrationsCommand runMigrationsCommand, @NonNull BundleGetCurrentStageCommand getCurrentEnvCommand, @NonNull BundleGetLatestReleasedVersionsCommand getLatestReleasedVersionsCommand, @NonNull BundleGetArtifactInCurrentStageCommand getArtifactInCurrentStageCommand, @NonNull DraftBundleGetManifestCommand getDraftManifestCommand, @NonNull BundleGetHeadVersionCommand getHeadVersionCommand, @NonNull BundleGetVersionDependenciesCommand getDependenciesCommand, @NonNull BundleGetExistsCommand getExistsCommand, @NonNull BundleGetRetentionCommand getRetentionCommand) {
        // getPermissionsCommand is seventh in the constructor but twelfth in the parameter list.
        return new BundleInternalResource(apiInputValidator, bundleCreationHandler, getGraphCommand, getBuildKeysCommand, getOverviewsCommand, getVersionsPromotionsCommand, getPermissionsCommand, getPackagesCommand, getPackageVersionsCommand, getDetailsCommand, getContentViewCommand, getContentViewFiltersCommand, getNamesCommand, getVersionDetailsCommand, getVersionsInternalCommand, runMigrationsCommand, getCurrentEnvCommand, getLatestReleasedVersionsCommand, getArtifactInCurrentStageCommand, getDraftManifestCommand, getHeadVersionCommand, getDependenciesCommand, getExistsCommand, getRetentionCommand);
    }

    /**
     * Evidence API over the evidence read, create and delete commands.
     */
    @Bean
    public BundleEvidenceResource bundleEvidenceResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleGetEvidenceCommand getEvidenceCommand,
            @NonNull BundleCreateEvidenceCommand createEvidenceCommand,
            @NonNull BundleDeleteEvidenceCommand deleteEvidenceCommand) {
        return new BundleEvidenceResource(apiInputValidator, getEvidenceCommand, createEvidenceCommand, deleteEvidenceCommand);
    }

    /**
     * Takes the by-environment command defined just after it; file position does not affect
     * creation order.
     */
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
        // Arguments follow the parameter order.
        return new BundlePromotionResource(apiInputValidator, createPromotionCommand, getPromotionsCommand, getPromotionCommand,
                getPromotionStatusCommand, deletePromotionCommand, getPromotionBundlesByArtifactCommand, getPromotionsBundlesByEnvCommand,
                rollbackPromotionCommand);
    }

    /**
     * Reads promotion bundles by environment through promotion records.
     */
    @Bean
    public BundleGetPromotionsBundlesByEnvCommand bundleGetPromotionsBundlesByEnvCommand(@NonNull BundlePromotionRecordService bundlePromotionRecordService,
                                                                                        @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetPromotionsBundlesByEnvCommand(bundlePromotionRecordService, permissionValidator);
    }

    /**
     * Built from the input validator alone.
     */
    @Bean
    public BundleConfigResource bundleConfigResource(@NonNull BundleApiInputValidator apiInputValidator) {
        return new BundleConfigResource(apiInputValidator);
    }

    /**
     * Utility API over signing keys, source build, environments and build relations.
     */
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

    /**
     * Audit API over the create and read audit commands.
     */
    @Bean
    public BundleAuditResource bundleAuditResource(
            @NonNull BundleApiInputValidator apiInputValidator,
            @NonNull BundleCreateAuditCommand createAuditCommand,
            @NonNull BundleGetAuditsCommand getAuditsCommand) {
        return new BundleAuditResource(apiInputValidator, createAuditCommand, getAuditsCommand);
    }

    /**
     * Combines records, federation, event publishing and promotions. The producer bridge is its
     * only consumer here.
     */
    @Bean
    public BundleStorageEventListener bundleStorageEventListener(
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleFederationService bundleFederationService,
            @NonNull BundleEventPublisherService bundleEventPublisherService,
            @NonNull BundlePromotionService bundlePromotionService) {
        return new BundleStorageEventListener(bundleRecordService, bundleFederationService, bundleEventPublisherService, bundlePromotionService);
    }

    /**
     * Step parameters are typed by the generic BundleMigrationTx. When several beans fit one
     * generic type, as with four BundleRecordV1 steps here, Spring falls back to the parameter
     * name, which matches the step's bean name; renaming either side can break this match.
     */
    @Bean
    public BundleManifestV1Migration bundleManifestV1Migration(@NonNull BundleMigrationTx<BundleRecordV1> bundleManifestV1MigrationTx,
                                                               @NonNull BundleMigrationService bundleMigrationService,
                                                               @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleManifestV1Migration(bundleManifestV1MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Uses the DSSE signature field together with migration, platform and envelope services.
     */
    @Bean
    public BundleManifestV1MigrationTx bundleManifestV1MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                   @NonNull BundlePlatformService bundlePlatformService,
                                                                   @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleManifestV1MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundlePlatformService, bundleEnvelopeService);
    }

    /**
     * One of four migrations taking a PromotionRecordV1 step, so the parameter name has to keep
     * matching the step's bean name.
     */
    @Bean
    public BundlePromotionManifestV1Migration bundlePromotionManifestV1Migration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionManifestV1MigrationTx,
                                                                                 @NonNull BundleMigrationService bundleMigrationService,
                                                                                 @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionManifestV1Migration(bundlePromotionManifestV1MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Also needs the bundle manifest service, unlike the m01 step.
     */
    @Bean
    public BundlePromotionManifestV1MigrationTx bundlePromotionManifestV1MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                                     @NonNull BundlePlatformService bundlePlatformService,
                                                                                     @NonNull BundleManifestService bundleManifestService,
                                                                                     @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundlePromotionManifestV1MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundlePlatformService, bundleManifestService, bundleEnvelopeService);
    }

    /**
     * Shares the BundleRecordV1 step type with m01, m06 and m09.
     */
    @Bean
    public BundleAuditMigration bundleAuditMigration(@NonNull BundleMigrationTx<BundleRecordV1> bundleAuditMigrationTx,
                                                     @NonNull BundleMigrationService bundleMigrationService,
                                                     @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditMigration(bundleAuditMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Built from migration and platform services only.
     */
    @Bean
    public BundleAuditMigrationTx bundleAuditMigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                         @NonNull BundlePlatformService bundlePlatformService) {
        return new BundleAuditMigrationTx(bundleMigrationService, bundlePlatformService);
    }

    /**
     * Shares the PromotionRecordV1 step type with m02, m07 and m10.
     */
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

    /**
     * Shares the AuditRecord step type with m11, which is told apart by its parameter name.
     */
    @Bean
    public BundlePromotionTimestampAuditMigration bundlePromotionTimestampAuditMigration(@NonNull BundleMigrationTx<AuditRecord> bundlePromotionTimestampAuditMigrationTx,
                                                                                         @NonNull BundleMigrationService bundleMigrationService,
                                                                                         @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionTimestampAuditMigration(bundlePromotionTimestampAuditMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Needs only the migration service.
     */
    @Bean
    public BundlePromotionTimestampAuditMigrationTx bundlePromotionTimestampAuditMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionTimestampAuditMigrationTx(bundleMigrationService);
    }

    /**
     * Its step is chosen by name among the BundleRecordV1 candidates.
     */
    @Bean
    public BundleManifestV2Migration bundleManifestV2Migration(@NonNull BundleMigrationTx<BundleRecordV1> bundleManifestV2MigrationTx,
                                                               @NonNull BundleMigrationService bundleMigrationService,
                                                               @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleManifestV2Migration(bundleManifestV2MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Uses the DSSE field and the envelope service, but no platform service.
     */
    @Bean
    public BundleManifestV2MigrationTx bundleManifestV2MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                   @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleManifestV2MigrationTx(cryptoDsseSignaturesService, bundleMigrationService, bundleEnvelopeService);
    }

    /**
     * Its step is chosen by name among the PromotionRecordV1 candidates.
     */
    @Bean
    public BundlePromotionManifestV3Migration bundlePromotionManifestV3Migration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionManifestV3MigrationTx,
                                                                                 @NonNull BundleMigrationService bundleMigrationService,
                                                                                 @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionManifestV3Migration(bundlePromotionManifestV3MigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * The only step here that takes both manifest services.
     */
    @Bean
    public BundlePromotionManifestV3MigrationTx bundlePromotionManifestV3MigrationTx(@NonNull BundleMigrationService bundleMigrationService,
                                                                                     @NonNull BundleManifestService bundleManifestService,
                                                                                     @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                                     @NonNull BundlePromotionManifestService bundlePromotionManifestService) {
        return new BundlePromotionManifestV3MigrationTx(bundleMigrationService, bundleManifestService, bundleEnvelopeService, bundlePromotionManifestService);
    }

    /**
     * The only migration taking a BundleActionMessage step.
     */
    @Bean
    public BundleAuditEventMessageMigration bundleAuditEventMessageMigration(@NonNull BundleMigrationTx<BundleActionMessage> bundleAuditEventMessageMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditEventMessageMigration(bundleAuditEventMessageMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleAuditEventMessageMigrationTx bundleAuditEventMessageMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleAuditEventMessageMigrationTx(bundleMigrationService);
    }

    /**
     * Its step is chosen by name among the BundleRecordV1 candidates.
     */
    @Bean
    public BundleCreationStatusMigration bundleCreationStatusMigration(@NonNull BundleMigrationTx<BundleRecordV1> bundleCreationStatusMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleCreationStatusMigration(bundleCreationStatusMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleCreationStatusMigrationTx bundleCreationStatusMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleCreationStatusMigrationTx(bundleMigrationService);
    }

    /**
     * Its step is chosen by name among the PromotionRecordV1 candidates.
     */
    @Bean
    public BundlePromotionStatusMigration bundlePromotionStatusMigration(@NonNull BundleMigrationTx<PromotionRecordV1> bundlePromotionStatusMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionStatusMigration(bundlePromotionStatusMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundlePromotionStatusMigrationTx bundlePromotionStatusMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionStatusMigrationTx(bundleMigrationService);
    }

    /**
     * Its step is chosen by name among the AuditRecord candidates.
     */
    @Bean
    public BundleAuditEventContextMigration bundleAuditEventContextMigration(@NonNull BundleMigrationTx<AuditRecord> bundleAuditEventContextMigrationTx, @NonNull BundleMigrationService bundleMigrationService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleAuditEventContextMigration(bundleAuditEventContextMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    @Bean
    public BundleAuditEventContextMigrationTx bundleAuditEventContextMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundleAuditEventContextMigrationTx(bundleMigrationService);
    }

    /**
     * This parameter name is not the name of any bean defined in this class, so Spring has to find
     * the step by its generic type alone.
     */
    @Bean
    public BundlePromotionItemPackageTypeMigration bundlePromotionItemPackageTypeMigration(@NonNull BundleMigrationTx<PromotionArtifactRecord> packageTypePromotionItemMigrationTx,
                                                                                           @NonNull BundleMigrationService bundleMigrationService,
                                                                                           @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundlePromotionItemPackageTypeMigration(packageTypePromotionItemMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * The only migration step built with the bridge.
     */
    @Bean
    public BundlePromotionItemPackageTypeMigrationTx bundlePromotionItemPackageTypeMigrationTx(@NonNull BundleMigrationService bundleMigrationService) {
        return new BundlePromotionItemPackageTypeMigrationTx(bridgeToArtifactory, bundleMigrationService);
    }

    /**
     * Shares the BundleRecord step type with m14; the parameter name selects the step.
     */
    @Bean
    public BundleArtifactsMigration bundleArtifactsMigration(@NonNull BundleMigrationTx<BundleRecord> bundleArtifactsMigrationTx,
                                                             @NonNull BundleMigrationService bundleMigrationService,
                                                             @NonNull BundleMigrationConfig bundleMigrationConfig) {
        return new BundleArtifactsMigration(bundleArtifactsMigrationTx, bundleMigrationService, bundleMigrationConfig);
    }

    /**
     * Uses the artifact record service, the same instance that live reads use.
     */
    @Bean
    public BundleArtifactsMigrationTx bundleArtifactsMigrationTx(@NonNull BundleMigrationService bundleMigrationService, @NonNull BundleArtifactRecordService bundleArtifactRecordService) {
        return new BundleArtifactsMigrationTx(bundleMigrationService, bundleArtifactRecordService);
    }

    /**
     * Its step is chosen by name between the two BundleRecord candidates.
     */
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

    /**
     * Collects every context bean assignable to BundleContextCreatedListener into a list. It also
     * gathers the cleanup, Xray, storage, migration and entitlement beans into one object.
     */
    @Bean
    public BundleArtifactoryProducerBridge bundleArtifactoryProducerBridge(@NonNull BundleRecordService bundleRecordService,@NonNull BundleCleanupService bundleCleanupService,
                                                                           @NonNull BundleXrayHandler bundleXrayHandler,@NonNull BundlePromotionXrayHandler bundlePromotionXrayHandler,
                                                                           @NonNull BundleStorageEventListener bundleStorageEventListener, @NonNull BundleMigrationHandler bundleMigrationHandler,
                                                                           @NonNull List<BundleContextCreatedListener> contextCreatedListeners, @NonNull BundleEntitlementService bundleEntitlementService) {
        // Declared as the interface type while returning the implementation class. Arguments
        // follow the parameter order.
        return new BundleArtifactoryProducerBridgeImpl(bundleRecordService, bundleCleanupService, bundleXrayHandler, bundlePromotionXrayHandler, bundleStorageEventListener, bundleMigrationHandler, contextCreatedListeners, bundleEntitlementService);
    }

    /**
     * Built with no arguments, like the promotion subscription validator below; no factory in this
     * class takes either one as a parameter.
     */
    @Bean
    public BundleEventSubscriptionValidator bundleEventSubscriptionValidator(){
        return new BundleEventSubscriptionValidator();
    }

    @Bean
    public PromotionEventSubscriptionValidator promotionEventSubscriptionValidator(){
        return new PromotionEventSubscriptionValidator();
    }

    /**
     * Combines statistics and metrics with the bridge; only the call-home starter takes it.
     */
    @Bean
    public BundleCallHomeProvider bundleCallHomeProvider(@NonNull BundleStatisticsRegistry bundleStatisticsRegistry, @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleCallHomeProvider(bridgeToArtifactory, bundleStatisticsRegistry, bundleMetricsRegistry);
    }

    /**
     * Exposes the shared metrics registry, which it reads together with system settings.
     */
    @Bean
    public BundleOpenMetricsProvider bundleOpenMetricsProvider(@NonNull BundleMetricsRegistry bundleMetricsRegistry,
                                                               @NonNull BundleSysConfigService bundleSysConfigService) {
        return new BundleOpenMetricsProvider(bundleMetricsRegistry, bundleSysConfigService);
    }

    /**
     * A single no-argument registry. Every bean that records metrics here shares it, so all
     * counters meet in one place.
     */
    @Bean
    public BundleMetricsRegistry bundleMetricsRegistry() {
        return new BundleMetricsRegistry();
    }

    /**
     * Reads bundle and promotion records to fill the metrics registry; only the statistics starter
     * takes it.
     */
    @Bean
    public BundleStatisticsRegistry bundleStatisticsRegistry(@NonNull BundleRecordService bundleRecordService,
                                                             @NonNull BundlePromotionRecordService promotionRecordService,
                                                             @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        return new BundleStatisticsRegistry(bundleRecordService, promotionRecordService, bundleMetricsRegistry);
    }

    /**
     * The plain and fat Docker manifest services are built only from the bridge, and both feed the
     * gather service.
     */
    @Bean
    public BundleDockerManifestService bundleDockerManifestService() {
        return new BundleDockerManifestService(bridgeToArtifactory);
    }

    @Bean
    public BundleDockerFatManifestService bundleDockerFatManifestService() {
        return new BundleDockerFatManifestService(bridgeToArtifactory);
    }

    /**
     * Shared by the AQL, artifacts, packages and builds collectors.
     */
    @Bean
    public BundleGatherArtifactsService bundleGatherArtifactsService(@NonNull BundleDockerManifestService bundleDockerManifestService,
                                                                     @NonNull BundleDockerFatManifestService bundleDockerFatManifestService) {
        return new BundleGatherArtifactsService(bundleDockerManifestService, bundleDockerFatManifestService);
    }

    /**
     * Starters pair system settings with a manager or provider; each starter here has its own.
     */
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

    /**
     * Pairs system settings with the cleanup schedule manager.
     */
    @Bean
    public BundleCleanupStarter bundleCleanupStarter(@NonNull BundleSysConfigService sysConfigService,@NonNull BundleCleanupScheduleManager bundleCleanupScheduleManager){
        return new BundleCleanupStarter(sysConfigService, bundleCleanupScheduleManager);
    }

    /**
     * Unlike the other starters, it also takes the migration config.
     */
    @Bean
    public BundleMigrationStarter bundleMigrationStarter(@NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundleMigrationManager bundleMigrationManager, @NonNull BundleMigrationConfig bundleMigrationConfig){
        return new BundleMigrationStarter(bundleSysConfigService, bundleMigrationManager, bundleMigrationConfig);
    }

    /**
     * Pairs system settings with the Xray schedule manager.
     */
    @Bean
    public BundleXrayStarter bundleXrayStarter(@NonNull BundleSysConfigService bundleSysConfigService, @NonNull BundleXrayScheduleManager bundleXrayScheduleManager){
        return new BundleXrayStarter(bundleSysConfigService, bundleXrayScheduleManager);
    }

    /**
     * Pairs system settings with the promotion Xray schedule manager.
     */
    @Bean
    public BundlePromotionXrayStarter bundlePromotionXrayStarter(@NonNull BundleSysConfigService bundleSysConfigService,
                                                                 @NonNull BundlePromotionXrayScheduleManager bundlePromotionXrayScheduleManager){
        return new BundlePromotionXrayStarter(bundleSysConfigService, bundlePromotionXrayScheduleManager);
    }

    /**
     * Holds the targets-promotion command, so opening a transaction can call into promotion on the
     * target side.
     */
    @Bean
    public BundleOpenTransactionTxCommand bundleOpenTransactionTxCommand(@NonNull BundleRecordService bundleRecordService,
                                                                 @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                                 @NonNull BundlePathValidator bundlePathValidator,
                                                                 @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                 @NonNull BundleManifestService bundleManifestService,
                                                                 @NonNull BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand,
                                                                 @NonNull BundlePromotionRecordService bundlePromotionRecordService) {
        // Arguments follow the parameter order.
        return new BundleOpenTransactionTxCommand(bundleRecordService,
                                          bundleArtifactRecordService,
                                          bundlePathValidator,
                                          bundleEnvelopeService,
                                          bundleManifestService,
                                          bundleCreateTargetsPromotionCommand,
                                          bundlePromotionRecordService);
    }

    /**
     * Package listing through the package service.
     */
    @Bean
    public BundleGetPackagesCommand bundleGetPackagesCommand(@NonNull BundlePackageService bundlePackageService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPackagesCommand(bundlePackageService, bundlePermissionValidatorFactory);
    }

    /**
     * Package versions through the same package service.
     */
    @Bean
    public BundleGetPackageVersionsCommand bundleGetPackageVersionsCommand(@NonNull BundlePackageService bundlePackageService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPackageVersionsCommand(bundlePackageService, bundlePermissionValidatorFactory);
    }

    /**
     * The only consumer of the application service, and therefore of the whole HTTP client chain.
     */
    @Bean
    public BundleGetContentViewCommand bundleGetContentViewCommand(@NonNull BundleRecordService bundleRecordService,
                                                           @NonNull BundleEvidenceService bundleEvidenceService,
                                                           @NonNull BundlePackageService bundlePackageService,
                                                           @NonNull BundleApplicationService bundleApplicationService,
                                                           @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                           @NonNull BundlePermissionValidatorFactory permissionValidator) {
        // The package service comes before the evidence service in the constructor, the reverse of
        // the parameter order.
        return new BundleGetContentViewCommand(bundleRecordService,
                                           bundlePackageService,
                                           bundleEvidenceService,
                                           bundleApplicationService,
                                           bundleArtifactRecordService,
                                           permissionValidator);
    }

    /**
     * Builds filter data from records and artifacts.
     */
    @Bean
    public BundleGetContentViewFiltersCommand bundleGetContentViewFiltersCommand(@NonNull BundleRecordService bundleRecordService,
                                                                         @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                                         @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetContentViewFiltersCommand(bundleRecordService, bundleArtifactRecordService, permissionValidator);
    }

    /**
     * Combines both permission checks, the repository service and the open-transaction Tx command.
     */
    @Bean
    public BundleOpenTransactionCommand bundleOpenTransactionCommand(@NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                           @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator,
                                                           @NonNull BundleRepositoryService bundleRepositoryService,
                                                           @NonNull BundleOpenTransactionTxCommand bundleOpenTransactionTxCommand,
                                                           @NonNull BundleEnvelopeService bundleEnvelopeService) {
        // The bridge is fifth in the constructor, before the envelope service.
        return new BundleOpenTransactionCommand(bundlePermissionValidatorFactory,
                                        bundleSourcesPermissionValidator,
                                        bundleRepositoryService,
                                        bundleOpenTransactionTxCommand,
                                        bridgeToArtifactory,
                                        bundleEnvelopeService);
    }

    /**
     * Reuses the signature command shared with BundleResource and the targets-promotion command
     * shared with the open Tx command.
     */
    @Bean
    public BundleCloseTransactionCommand bundleCloseTransactionCommand(@NonNull BundleEnvelopeService bundleEnvelopeService,
                                                           @NonNull BundleRecordService bundleRecordService,
                                                           @NonNull BundleRepositoryService bundleRepositoryService,
                                                           @NonNull BundleManifestService bundleManifestService,
                                                           @NonNull BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand,
                                                           @NonNull BundleGetSignatureCommand bundleGetSignatureCommand) {
        // Arguments follow the parameter order.
        return new BundleCloseTransactionCommand(bundleEnvelopeService,
                                         bundleRecordService,
                                         bundleRepositoryService,
                                         bundleManifestService,
                                         bundleCreateTargetsPromotionCommand,
                                         bundleGetSignatureCommand);
    }

    /**
     * The distribution API over the open and close transaction commands and the shared
     * promotion-status command.
     */
    @Bean
    public BundleDistributionResource bundleDistributionResource(@NonNull BundleApiInputValidator apiInputValidator,
                                                         @NonNull BundleOpenTransactionCommand bundleOpenTransactionCommand,
                                                         @NonNull BundleCloseTransactionCommand bundleCloseTransactionCommand,
                                                         @NonNull BundleGetPromotionStatusCommand getPromotionStatusCommand) {
        return new BundleDistributionResource(apiInputValidator,
                                      bundleOpenTransactionCommand,
                                      bundleCloseTransactionCommand,
                                      getPromotionStatusCommand);
    }

    /**
     * Uses the shared query factory, like the other record DAOs.
     */
    @Bean
    public BundleReceivedRecordDao bundleReceivedRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundleReceivedRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    /**
     * Its consumers are the received command and the targets-promotion Tx command.
     */
    @Bean
    public BundleReceivedService bundleReceivedService(@NonNull BundleReceivedRecordDao bundleReceivedRecordDao) {
        return new BundleReceivedService(bundleReceivedRecordDao);
    }

    /**
     * Reads received bundles and checks access through the factory.
     */
    @Bean
    public BundleReceivedCommand bundleReceivedCommand(@NonNull BundleReceivedService bundleReceivedService,
                                              @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleReceivedCommand(bundleReceivedService, bundlePermissionValidatorFactory);
    }

    /**
     * Reuses the delete, promotions and status commands from the public resources, so both APIs
     * share one implementation of each.
     */
    @Bean
    public BundleReceivedResource bundleReceivedResource(@NonNull BundleApiInputValidator apiInputValidator,
                                                 @NonNull BundleReceivedCommand bundleReceivedCommand,
                                                 @NonNull BundleDeleteCommand deleteCommand,
                                                 @NonNull BundleGetPromotionsCommand getPromotionsCommand,
                                                 @NonNull BundleGetStatusCommand getStatusCommand) {
        return new BundleReceivedResource(apiInputValidator, bundleReceivedCommand, deleteCommand, getPromotionsCommand, getStatusCommand);
    }

    /**
     * Supplies tokens from the bridge to BundleHttpClient.
     */
    @Bean
    public BundleAccessTokenProvider bundleAccessTokenProvider() {
        return new BundleAccessTokenProvider(bridgeToArtifactory);
    }

    /**
     * Built with no arguments and consumed only by BundleHttpClient.
     */
    @Bean
    public BundleHttpClientProvider bundleHttpClientProvider() {
        return new BundleHttpClientProvider();
    }

    /**
     * Combines the bridge, token provider and client provider. Both the access client and the
     * one-model client share this instance.
     */
    @Bean
    public BundleHttpClient bundleHttpClient(@NonNull BundleAccessTokenProvider bundleAccessTokenProvider,
        @NonNull BundleHttpClientProvider bundleHttpClientProvider) {
        return new BundleHttpClient(bridgeToArtifactory, bundleAccessTokenProvider, bundleHttpClientProvider);
    }

    /**
     * Used only by the environment service.
     */
    @Bean
    public BundleAccessHttpClient bundleAccessHttpClient(@NonNull BundleHttpClient httpClient) {
        return new BundleAccessHttpClient(httpClient);
    }

    /**
     * Used only by BundleApplicationClient.
     */
    @Bean
    public BundleOneModelClient bundleOneModelClient(@NonNull BundleHttpClient bundleHttpClient) {
        return new BundleOneModelClient(bundleHttpClient);
    }

    /**
     * Feeds the application service.
     */
    @Bean
    public BundleApplicationClient bundleApplicationClient(@NonNull BundleOneModelClient bundleOneModelClient) {
        return new BundleApplicationClient(bundleOneModelClient);
    }

    /**
     * Promotion audits used by the versions-internal and stages-board commands.
     */
    @Bean
    public BundlePromotionAuditService bundlePromotionAuditService(@NonNull BundleAuditService bundleAuditService,
                                                        @NonNull BundleRecordService bundleRecordService) {
        return new BundlePromotionAuditService(bundleAuditService, bundleRecordService);
    }

    
    /**
     * Built from the bridge alone and shared by the create, update, finalize, delete and promotion
     * commands.
     */
    @Bean
    public BundleBackofficeMetricLogger bundleBackofficeMetricLogger() {
    	return new BundleBackofficeMetricLogger(bridgeToArtifactory);
    }

}
