package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleMessageService;
import com.jalrenor.bh.service.dao.BundleMessageRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.jfevent.BundleJfEventPublisherService;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;

/**
 * Handles the specification of which services' methods should be executed within which transaction when creating a
 * bundle promotion in an asynchronous flow.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleExecutePromotionTxCommand",
    "bundleConfigService", "bundleMessageService", "bundleMessageRecordService", "bundlePromotionRecordService",
    "bundleJfEventPublisherService"}))
public class BundleExecutePromotionAsyncCommand {

  private final BundleExecutePromotionTxCommand bundleExecutePromotionTxCommand;
  private final BundleConfigService bundleConfigService;
  private final BundleMessageService bundleMessageService;
  private final BundleMessageRecordService bundleMessageRecordService;
  private final BundlePromotionRecordService bundlePromotionRecordService;
  private final BundleJfEventPublisherService bundleJfEventPublisherService;

  /**
   * Activates the promotion of a bundle to a target environment and updates the status of the promotion record to
   * either completed/failed in an asynchronous flow.
   *
   * @param ctx            {@link PromotionBaseContext}
   * @param bundleDesc     The bundle descriptor to find path references within.
   * @param promotionDesc  The bundle promotion descriptor to promote the bundle with.
   * @param promotionId    The id of the promotion record in the datastore.
   */
  @Async
  public void executeAsync(@NonNull PromotionBaseContext ctx, @NonNull BundleDescriptor bundleDesc,
                           @NonNull BundlePromotionDescriptor promotionDesc, @NonNull Long promotionId) {
    // Read before the try so the failure path can still name the environment in its event if
    // executeTx throws.
    String env = promotionDesc.getEnvironment();
    try {
      // executeTx is @Transactional on a separate bean, so a RuntimeException rolls back its
      // writes before the catch runs. The failure steps below then write outside that rolled-back
      // transaction.
      bundleExecutePromotionTxCommand.executeTx(ctx, bundleDesc, promotionDesc, promotionId);

    } catch (RuntimeException e) {
      BundleLoggingUtils.logAsyncException(e, log);
      String message = BundleLoggingUtils.getPublicErrorMessage(e);

      // The status is marked FAILED first, so the record shows the failure even if a later failure
      // step throws.
      bundlePromotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.FAILED, PromotionType.ENVIRONMENT);
      bundleMessageRecordService.createMessageTx(promotionId, message, ctx.getCreatedMillis());
      bundleJfEventPublisherService.publishPromotionFailedEvent(ctx, env, message);
      // Let it fail if we couldn't sign the bundle.
      createMessageDescriptor(ctx, message);
    }
  }

  /**
   * Creates the message descriptor for a bundle, which holds the information about the written error message that
   * occurred during an asynchronous operation. The messages are associated with a particular promotion invocation by
   * the name of the file, which is built from the creation time of the request.
   *
   * @param ctx     {@link PromotionBaseContext}
   * @param message The error message to include.
   */
  private void createMessageDescriptor(@NonNull PromotionBaseContext ctx, @NonNull String message) {
    String extensionName = BundlePathUtils.buildMessagePromotionExtensionName(ctx.getCreatedMillis());
    // orElseThrow throws NoSuchElementException when no signing key is associated. This escapes
    // the async method after the status, message record and event have already been written.
    String signingKeyName = bundleConfigService.getAssociatedSigningKey(ctx.getReleaseBundleName(), ctx.getRepositoryKey()).orElseThrow();
    bundleMessageService.createMessageDescriptor(ctx, message, signingKeyName, extensionName);
  }
}
