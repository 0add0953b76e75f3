/*
 * Builds the descriptor of a single promotion after resolving the bundle's repository and project
 * and checking read permission. The promotion record supplies the environment, creator and
 * creation time. The artifact list comes from the artifact records stored under a promotion id
 * chosen by getArtifactsPromotionId. For a KEEP promotion, that id can belong to the latest COPY
 * or MOVE promotion of the same context rather than to the KEEP record itself.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.resource.model.response.promotion.descriptor.BundlePromotionDescriptorModel;
import com.jalrenor.bh.resource.model.response.promotion.descriptor.TargetItemDescriptorModel;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor_ = @ConstructorProperties(
        {"promotionRecordService", "promotionArtifactRecordService", "permissionValidator"}))
public class BundleGetPromotionCommand {

    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePromotionArtifactRecordService promotionArtifactRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundlePromotionDescriptorModel get(@NonNull PromotionBaseContext ctx) throws BundleException {

        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        PromotionRecord promotion = promotionRecordService.getPromotionRecord(ctx);
        long promotionId = getArtifactsPromotionId(ctx, promotion);
        List<PromotionArtifactRecord> artifacts = promotionArtifactRecordService.getPromotionArtifactRecords(promotionId);

        return mapToPromotionDescriptorModel(promotion, artifacts);
    }

    // A non-KEEP promotion uses its own id. For KEEP, the latest COPY or MOVE record is looked up.
    // For example, a KEEP record with id 7 whose latest COPY has id 5 yields 5. If no COPY or MOVE
    // record exists, the KEEP record's own id 7 is kept, giving whatever artifacts are stored
    // under it, possibly none.
    private long getArtifactsPromotionId(@NonNull PromotionBaseContext ctx, @NonNull PromotionRecord promotion) {
        long promotionId = promotion.getPromotionId();

        return promotion.getOperationType() != PromotionOperationType.KEEP ? promotionId :
                promotionRecordService.getPromotionLastRecord(ctx, PromotionOperationType.COPY, PromotionOperationType.MOVE)
                        .map(PromotionRecord::getPromotionId)
                        .orElse(promotionId);
    }

    @NonNull
    private BundlePromotionDescriptorModel mapToPromotionDescriptorModel(
            @NonNull PromotionRecord promotion, @NonNull List<PromotionArtifactRecord> artifacts) {
        // Environment and stage are both filled from the stage field. The creation time appears
        // twice, as raw milliseconds and as an ISO-formatted string of the same value.
        return BundlePromotionDescriptorModel.builder()
                .environment(promotion.getStage())
                .stage(promotion.getStage())
                .createdBy(promotion.getCreatedBy())
                .createdMillis(promotion.getCreatedAt())
                .created(BundleDateTimeUtils.formatIsoDateTime(promotion.getCreatedAt()))
                .artifacts(mapToTargetItemDescriptorModels(artifacts))
                .build();
    }

    @NonNull
    private List<TargetItemDescriptorModel> mapToTargetItemDescriptorModels(@NonNull List<PromotionArtifactRecord> artifacts) {
        // Keeps the order of the artifact records; an empty input yields an empty, unmodifiable
        // list from Stream.toList.
        return artifacts.stream().map(this::getTargetItemDescriptorModel).toList();
    }

    @NonNull
    private TargetItemDescriptorModel getTargetItemDescriptorModel(@NonNull PromotionArtifactRecord artifacts) {
        // The checksum reported is the SHA-256 of the artifact's binary.
        return TargetItemDescriptorModel.builder()
                .path(artifacts.getRepositoryPath())
                .checksum(artifacts.getBinarySha256())
                .packageType(artifacts.getPackageType())
                .packageName(artifacts.getPackageName())
                .packageVersion(artifacts.getPackageVersion())
                .build();
    }
}
