/*
 * Writes one audit record's context map back to release_bundle_audit as snake-case JSON, matched
 * by audit id; an SQLException is rethrown as an internal server BundleException that names the id
 * and context.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.beans.ConstructorProperties;
import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory"})))
public class BundleAuditEventContextMigrationTx {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    void migrate(@NonNull AuditRecord auditRecord) throws BundleException {
        try {
            // The map is serialised before the update, so the column receives the JSON string, not
            // the map.
            String ctxStr = BundleJsonUtils.writeJsonSnakeCase(auditRecord.getContext());
            // The affected-row count is ignored, so an audit id that matches no row changes
            // nothing and raises no error here.
            bridgeToArtifactory.getJdbcHelper().executeUpdate(
                    "UPDATE release_bundle_audit\n" +
                            "SET event_context = ?\n" +
                            "WHERE audit_id = ?\n", ctxStr, auditRecord.getAuditId());
        } catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to migrate audit record of id %s with context %s"
                    , auditRecord.getAuditId(), auditRecord.getContext());
        }
    }
}
