/*
 * Writes one CREATION audit per bundle version record, each in its own transaction. The audit
 * reuses the record's data: the bundle id as the bundle key and, as text, as the subject reference
 * (bundle 42 gives reference "42"). The record status is mapped to an event status, and the
 * record's creator and creation time are copied over. The platform service supplies the service
 * id, and no context is attached.
 */
package com.jalrenor.bh.migration.migrator.m03;

import static com.jalrenor.bh.model.enums.type.AuditSubjectType.CREATION;

import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.service.BundlePlatformService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundleAuditMigrationTx implements BundleMigrationTx<BundleRecordV1> {

    private final BundleMigrationService migrationService;
    private final BundlePlatformService platformService;

    /**
     * REQUIRES_NEW makes Spring suspend any caller transaction and commit or roll back each record
     * on its own, when the call goes through the Spring proxy.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull BundleRecordV1 bundle) {

        // insert audit record
        migrationService.createAuditWithLegacyContext(
                bundle.getBundleId(),
                bundle.getStatus()
                        .toEventStatus(),
                CREATION,
                Long.toString(bundle.getBundleId()),
                platformService.getServiceId(),
                bundle.getCreatedBy(),
                bundle.getCreatedAt(),
                null);
    }
}
