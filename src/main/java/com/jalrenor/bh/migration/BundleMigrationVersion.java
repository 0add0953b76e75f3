/*
 * Registers fourteen Bundle DAO migrations, one per enum constant, pairing each migration
 * implementation class with its migration key, a blocking flag and a short description. Constants
 * BMV001 through BMV014 are numbered to match the migrator packages m01 through m14 they import
 * from. Lombok's @AllArgsConstructor builds the constructor from the four fields in declaration
 * order, so each constant's arguments must follow that order: class, key, flag, text. Lombok's
 * @Getter exposes each field through a generated getter such as getMigrationKey(). The enum holds
 * only fixed data and has no methods of its own.
 */
package com.jalrenor.bh.migration;

import com.jalrenor.bh.migration.migrator.m01.BundleManifestV1Migration;
import com.jalrenor.bh.migration.migrator.m02.BundlePromotionManifestV1Migration;
import com.jalrenor.bh.migration.migrator.m03.BundleAuditMigration;
import com.jalrenor.bh.migration.migrator.m04.BundlePromotionAuditMigration;
import com.jalrenor.bh.migration.migrator.m05.BundlePromotionTimestampAuditMigration;
import com.jalrenor.bh.migration.migrator.m06.BundleManifestV2Migration;
import com.jalrenor.bh.migration.migrator.m07.BundlePromotionManifestV3Migration;
import com.jalrenor.bh.migration.migrator.m08.BundleAuditEventMessageMigration;
import com.jalrenor.bh.migration.migrator.m09.BundleCreationStatusMigration;
import com.jalrenor.bh.migration.migrator.m10.BundlePromotionStatusMigration;
import com.jalrenor.bh.migration.migrator.m11.BundleAuditEventContextMigration;
import com.jalrenor.bh.migration.migrator.m12.BundlePromotionItemPackageTypeMigration;
import com.jalrenor.bh.migration.migrator.m13.BundleArtifactsMigration;
import com.jalrenor.bh.migration.migrator.m14.BundleArtifactsPathNameMigration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Versions of Bundle DAO migrations.
 *
 */
@AllArgsConstructor
@Getter
public enum BundleMigrationVersion {
    /**
     * @see BundleManifestV1Migration
     */
    BMV001(
        BundleManifestV1Migration.class,
        BundleMigrationKey.BUNDLE_HANDLER_DESCRIPTOR_MIGRATION,
        true,
        "migrate Release Bundle manifests from V1 to V2 schema"),

    /**
     * @see BundlePromotionManifestV1Migration
     */
    BMV002(
        BundlePromotionManifestV1Migration.class,
        BundleMigrationKey.BUNDLE_HANDLER_PROMOTION_DESCRIPTOR_MIGRATION,
        true,
        "migrate Release Bundle promotion manifests from V1 & V2 to V3 schema"),

    /**
     * @see BundleAuditMigration
     */
    BMV003(
        BundleAuditMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_AUDIT_MIGRATION,
        true,
        "migrate Release Bundle records to the audit table"),

    /**
     * @see BundlePromotionAuditMigration
     */
    BMV004(
        BundlePromotionAuditMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_PROMOTION_AUDIT_MIGRATION,
        true,
        "migrate Release Bundle promotion records to the audit table"),

    /**
     * @see BundlePromotionTimestampAuditMigration
     */
    BMV005(
        BundlePromotionTimestampAuditMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_PROMOTION_TIMESTAMP_AUDIT_MIGRATION,
        true,
        "migrate Release Bundle promotion audit contexts (promotion timestamps)"),

    /**
     * @see BundleManifestV2Migration
     */
    BMV006(
        BundleManifestV2Migration.class,
        BundleMigrationKey.BUNDLE_HANDLER_EVIDENCE_V2_MIGRATION,
        true,
        "migrate Release Bundle manifests from V2 to V3 schema"),

    /**
     * @see BundlePromotionManifestV3Migration
     */
    BMV007(
        BundlePromotionManifestV3Migration.class,
        BundleMigrationKey.BUNDLE_HANDLER_PROMOTION_EVIDENCE_V2_MIGRATION,
        true,
        "migrate Release Bundle promotion manifests from V3 to V4 schema"),

    /**
     * @see BundleAuditEventMessageMigration
     */
    BMV008(
        BundleAuditEventMessageMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_AUDIT_EVENT_MESSAGE_MIGRATION,
        true,
        "migrate Release Bundles action messages to audit table"),

    /**
     * @see BundleCreationStatusMigration
     */
    BMV009(
        BundleCreationStatusMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_BUNDLE_CREATION_STATUS_MIGRATION,
        true,
        "migrate Release Bundles creation statuses"),

    /**
     * @see BundlePromotionStatusMigration
     */
    BMV010(
        BundlePromotionStatusMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_BUNDLE_PROMOTION_STATUS_MIGRATION,
        true,
        "migrate Release Bundles promotion statuses"),

    /**
     * @see BundleAuditEventContextMigration
     */
    BMV011(
        BundleAuditEventContextMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_AUDIT_CONTEXT_MIGRATION,
        true,
        "migrate Release Bundles audit contexts"),

    /**
     * @see BundlePromotionItemPackageTypeMigration
     */
    BMV012(
        BundlePromotionItemPackageTypeMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_PROMOTION_ITEM_PACKAGE_TYPE,
        true,
        "migrate Release Bundles promotion items package type"),

    /**
     * @see BundleArtifactsMigration
     */
    BMV013(
        BundleArtifactsMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_ARTIFACTS_MIGRATION,
        true,
        "migrate Release Bundles artifacts"),

    /**
     * @see BundleArtifactsPathNameMigration
     */
    BMV014(
        BundleArtifactsPathNameMigration.class,
        BundleMigrationKey.BUNDLE_HANDLER_BUNDLE_ITEM_PATH_AND_NAME_MIGRATION,
        false,
        "migrate Release Bundle items' path and name"
    );

    /**
     * Class literal of the migration implementation. The bound to BundleMigration subtypes means
     * only implementations of that type compile here, and each of the fourteen constants names a
     * different class. The value is the class object itself, not an instance.
     */
    private final Class<? extends BundleMigration> migrationClass;

    /**
     * Key identifying the migration, read through getMigrationKey(). The fourteen constants each
     * pass a different BundleMigrationKey, so no two entries share a key. The key name does not
     * always echo the class name, as BMV006 shows, so match entries by the constant and not by the
     * wording.
     */
    private final BundleMigrationKey migrationKey;

    /**
     * Flag passed as the third constructor argument. It is true for BMV001 through BMV013 and
     * false only for BMV014. A new constant must choose this value explicitly, since Lombok
     * supplies no default.
     */
    private final boolean blocking;

    /**
     * Human-readable summary of what the migration changes, exposed through getDescription(). It
     * is free text and is not used to identify the migration.
     */
    private final String description;
}
