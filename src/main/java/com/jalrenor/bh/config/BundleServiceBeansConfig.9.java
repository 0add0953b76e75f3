package com.jalrenor.bh.config;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.command.bundle.BundleDeleteCommand;
import com.jalrenor.bh.command.bundle.BundleGetSignatureCommand;
import com.jalrenor.bh.command.bundle.BundleGetStatusCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetContentViewFiltersCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackageVersionsCommand;
import com.jalrenor.bh.command.bundle.internal.BundleGetPackagesCommand;
import com.jalrenor.bh.command.distribution.BundleCloseTransactionCommand;
import com.jalrenor.bh.command.distribution.BundleOpenTransactionCommand;
import com.jalrenor.bh.command.distribution.BundleOpenTransactionTxCommand;
import com.jalrenor.bh.command.promotion.BundleCreateTargetsPromotionCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionStatusCommand;
import com.jalrenor.bh.command.promotion.BundleGetPromotionsCommand;
import com.jalrenor.bh.command.received.BundleReceivedCommand;
import com.jalrenor.bh.dao.BundleReceivedRecordDao;
import com.jalrenor.bh.dao.query.BundleQueryFactory;
import com.jalrenor.bh.graphql.BundleApplicationClient;
import com.jalrenor.bh.graphql.base.BundleOneModelClient;
import com.jalrenor.bh.http.BundleAccessHttpClient;
import com.jalrenor.bh.http.base.BundleHttpClient;
import com.jalrenor.bh.http.provider.BundleAccessTokenProvider;
import com.jalrenor.bh.http.provider.BundleHttpClientProvider;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.resource.BundleDistributionResource;
import com.jalrenor.bh.resource.internal.BundleReceivedResource;
import com.jalrenor.bh.service.BundleApplicationService;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.received.BundleReceivedService;
import com.jalrenor.bh.validator.BundleApiInputValidator;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;
import com.jalrenor.cs.service.CryptoKeysService;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Defines Spring beans for the bundle services, clients, commands and resources,
 * wiring each one from its dependencies and the shared bridge and crypto services.
 */
@EnableAsync
@Configuration
@AllArgsConstructor
public class BundleServiceBeansConfig {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    private final CryptoKeysService cryptoKeysService;

    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;

    @Bean
    public BundleOpenTransactionTxCommand bundleOpenTransactionTxCommand(@NonNull BundleRecordService bundleRecordService,
                                                                 @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                                 @NonNull BundlePathValidator bundlePathValidator,
                                                                 @NonNull BundleEnvelopeService bundleEnvelopeService,
                                                                 @NonNull BundleManifestService bundleManifestService,
                                                                 @NonNull BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand,
                                                                 @NonNull BundlePromotionRecordService bundlePromotionRecordService) {
        return new BundleOpenTransactionTxCommand(bundleRecordService,
                                          bundleArtifactRecordService,
                                          bundlePathValidator,
                                          bundleEnvelopeService,
                                          bundleManifestService,
                                          bundleCreateTargetsPromotionCommand,
                                          bundlePromotionRecordService);
    }

    @Bean
    public BundleGetPackagesCommand bundleGetPackagesCommand(@NonNull BundlePackageService bundlePackageService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPackagesCommand(bundlePackageService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetPackageVersionsCommand bundleGetPackageVersionsCommand(@NonNull BundlePackageService bundlePackageService,
            @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleGetPackageVersionsCommand(bundlePackageService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleGetContentViewCommand bundleGetContentViewCommand(@NonNull BundleRecordService bundleRecordService,
                                                           @NonNull BundleEvidenceService bundleEvidenceService,
                                                           @NonNull BundlePackageService bundlePackageService,
                                                           @NonNull BundleApplicationService bundleApplicationService,
                                                           @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                           @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetContentViewCommand(bundleRecordService,
                                           bundlePackageService,
                                           bundleEvidenceService,
                                           bundleApplicationService,
                                           bundleArtifactRecordService,
                                           permissionValidator);
    }

    @Bean
    public BundleGetContentViewFiltersCommand bundleGetContentViewFiltersCommand(@NonNull BundleRecordService bundleRecordService,
                                                                         @NonNull BundleArtifactRecordService bundleArtifactRecordService,
                                                                         @NonNull BundlePermissionValidatorFactory permissionValidator) {
        return new BundleGetContentViewFiltersCommand(bundleRecordService, bundleArtifactRecordService, permissionValidator);
    }

    @Bean
    public BundleOpenTransactionCommand bundleOpenTransactionCommand(@NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory,
                                                           @NonNull BundleSourcesPermissionValidator bundleSourcesPermissionValidator,
                                                           @NonNull BundleRepositoryService bundleRepositoryService,
                                                           @NonNull BundleOpenTransactionTxCommand bundleOpenTransactionTxCommand,
                                                           @NonNull BundleEnvelopeService bundleEnvelopeService) {
        return new BundleOpenTransactionCommand(bundlePermissionValidatorFactory,
                                        bundleSourcesPermissionValidator,
                                        bundleRepositoryService,
                                        bundleOpenTransactionTxCommand,
                                        bridgeToArtifactory,
                                        bundleEnvelopeService);
    }

    @Bean
    public BundleCloseTransactionCommand bundleCloseTransactionCommand(@NonNull BundleEnvelopeService bundleEnvelopeService,
                                                           @NonNull BundleRecordService bundleRecordService,
                                                           @NonNull BundleRepositoryService bundleRepositoryService,
                                                           @NonNull BundleManifestService bundleManifestService,
                                                           @NonNull BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand,
                                                           @NonNull BundleGetSignatureCommand bundleGetSignatureCommand) {
        return new BundleCloseTransactionCommand(bundleEnvelopeService,
                                         bundleRecordService,
                                         bundleRepositoryService,
                                         bundleManifestService,
                                         bundleCreateTargetsPromotionCommand,
                                         bundleGetSignatureCommand);
    }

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

    @Bean
    public BundleReceivedRecordDao bundleReceivedRecordDao(@NonNull BundleQueryFactory bundleQueryFactory) {
        return new BundleReceivedRecordDao(bridgeToArtifactory, bundleQueryFactory);
    }

    @Bean
    public BundleReceivedService bundleReceivedService(@NonNull BundleReceivedRecordDao bundleReceivedRecordDao) {
        return new BundleReceivedService(bundleReceivedRecordDao);
    }

    @Bean
    public BundleReceivedCommand bundleReceivedCommand(@NonNull BundleReceivedService bundleReceivedService,
                                              @NonNull BundlePermissionValidatorFactory bundlePermissionValidatorFactory) {
        return new BundleReceivedCommand(bundleReceivedService, bundlePermissionValidatorFactory);
    }

    @Bean
    public BundleReceivedResource bundleReceivedResource(@NonNull BundleApiInputValidator apiInputValidator,
                                                 @NonNull BundleReceivedCommand bundleReceivedCommand,
                                                 @NonNull BundleDeleteCommand deleteCommand,
                                                 @NonNull BundleGetPromotionsCommand getPromotionsCommand,
                                                 @NonNull BundleGetStatusCommand getStatusCommand) {
        return new BundleReceivedResource(apiInputValidator, bundleReceivedCommand, deleteCommand, getPromotionsCommand, getStatusCommand);
    }

    @Bean
    public BundleAccessTokenProvider bundleAccessTokenProvider() {
        return new BundleAccessTokenProvider(bridgeToArtifactory);
    }

    @Bean
    public BundleHttpClientProvider bundleHttpClientProvider() {
        return new BundleHttpClientProvider();
    }

    @Bean
    public BundleHttpClient bundleHttpClient(@NonNull BundleAccessTokenProvider bundleAccessTokenProvider,
        @NonNull BundleHttpClientProvider bundleHttpClientProvider) {
        return new BundleHttpClient(bridgeToArtifactory, bundleAccessTokenProvider, bundleHttpClientProvider);
    }

    @Bean
    public BundleAccessHttpClient bundleAccessHttpClient(@NonNull BundleHttpClient httpClient) {
        return new BundleAccessHttpClient(httpClient);
    }

    @Bean
    public BundleOneModelClient bundleOneModelClient(@NonNull BundleHttpClient bundleHttpClient) {
        return new BundleOneModelClient(bundleHttpClient);
    }

    @Bean
    public BundleApplicationClient bundleApplicationClient(@NonNull BundleOneModelClient bundleOneModelClient) {
        return new BundleApplicationClient(bundleOneModelClient);
    }

    @Bean
    public BundlePromotionAuditService bundlePromotionAuditService(@NonNull BundleAuditService bundleAuditService,
                                                        @NonNull BundleRecordService bundleRecordService) {
        return new BundlePromotionAuditService(bundleAuditService, bundleRecordService);
    }
    
    @Bean
    public BundleBackofficeMetricLogger bundleBackofficeMetricLogger() {
    	return new BundleBackofficeMetricLogger(bridgeToArtifactory);
    }

}
