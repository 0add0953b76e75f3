/*
 * Declares the ordered database schema upgrade steps for release bundle storage as enum constants.
 * Each constant holds an execution type and a script-file converter. While the constants are being
 * built, addFileSeq hands out a running number that prefixes each script name with its position,
 * so declaration order fixes both script names and step order. Callers pick steps by execution
 * type through getByTypes, which returns them in ordinal order. They read each step's identity and
 * text through the DbVersion accessors version and description.
 */
package com.jalrenor.bh.dao.converter;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;

import static org.jfrog.converter.model.ConverterExecutionType.SEQ_SYNC;
import static org.jfrog.converter.util.PreDefinedConditions.columnNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnSizeNotMatch;
import static org.jfrog.converter.util.PreDefinedConditions.indexNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;

/**
 * Each constant is one upgrade step, and its version string comes from the constant name, so
 * renaming a constant changes the identifier reported for that step. New steps belong at the end,
 * because inserting one earlier shifts the number given to every later script name.
 */
@Slf4j
@RequiredArgsConstructor
public enum BundleDatabaseVersions implements DbVersion {
    /**
     * Built as the first constant, so addFileSeq gives it sequence 1 and the script name
     * "001_release_bundle". It is paired with a tableNotExists condition on the same table.
     */
    BHV001(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle"),
            tableNotExists("release_bundle"))),
    BHV002(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion"),
            tableNotExists("release_bundle_promotion"))),
    BHV003(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item"),
            tableNotExists("release_bundle_promotion_item"))),
    BHV004(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_action_message"),
            tableNotExists("release_bundle_action_message"))),

    /**
     * Index steps pass the table, the index name and the list of indexed columns to
     * indexNotExists; here the list holds one column.
     */
    BHV005(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_index_status"),
            indexNotExists("release_bundle", "rb_status_idx", List.of("bundle_status")))),
    BHV006(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_index_status"),
            indexNotExists("release_bundle_promotion", "rb_promotion_status_idx", List.of("promotion_status")))),
    BHV007(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_xray_triggering_status"),
            columnNotExists("release_bundle", "xray_triggering_status"))),
    BHV008(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_xray_retrieval_status"),
            columnNotExists("release_bundle_promotion", "xray_retrieval_status"))),
    BHV009(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_index_xray_triggering_status"),
            indexNotExists("release_bundle", "rb_xray_triggering_status_idx", List.of("xray_triggering_status")))),
    BHV010(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_index_xray_retrieval_status"),
            indexNotExists("release_bundle_promotion", "rb_xray_retrieval_status_idx", List.of("xray_retrieval_status")))),
    BHV011(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_action_message_column_message_link"),
            columnNotExists("release_bundle_action_message", "message_link"))),
    BHV012(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_bundle_schema"),
            columnNotExists("release_bundle", "bundle_schema"))),
    BHV013(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_promotion_schema"),
            columnNotExists("release_bundle_promotion", "promotion_schema"))),
    BHV014(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit"),
            tableNotExists("release_bundle_audit"))),
    BHV015(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_index_bundle_id"),
            indexNotExists("release_bundle_promotion", "rb_promotion_bundle_id_idx", List.of("promotion_bundle_id")))),
    BHV016(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item_index_promotion_id"),
            indexNotExists("release_bundle_promotion_item", "rb_item_promotion_id_idx", List.of("promotion_id")))),
    BHV017(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_index_schema"),
            indexNotExists("release_bundle_promotion", "rb_promotion_schema_idx", List.of("promotion_schema")))),
    BHV018(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_index_schema"),
            indexNotExists("release_bundle", "rb_schema_idx", List.of("bundle_schema")))),
    BHV019(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit_column_event_summary"),
            columnNotExists("release_bundle_audit", "event_summary"))),
    BHV020(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit_column_event_message"),
            columnNotExists("release_bundle_audit", "event_message"))),
    BHV021(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit_column_event_context"),
            columnNotExists("release_bundle_audit", "event_context"))),
    BHV022(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item_columns_package_type_name_version"),
            columnNotExists("release_bundle_promotion_item", "package_type"))),
    BHV023(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_bundle_signing_key_name"),
            columnNotExists("release_bundle", "bundle_signing_key_name"))),
    /**
     * The condition lists five columns, in this order, for a single composite index.
     */
    BHV024(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit_unique_composite_index"),
            indexNotExists("release_bundle_audit", "rb_audit_unique_composite_idx",
                    List.of("release_bundle_id", "service_id", "subject_type", "subject_reference", "created")))),

    BHV025(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_item"),
            tableNotExists("release_bundle_item"))),

    BHV026(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_promotion_type"),
            columnNotExists("release_bundle_promotion", "promotion_type"))),
    BHV027(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_targets_mapping_sha256"),
            columnNotExists("release_bundle_promotion", "targets_mapping_sha256"))),
    BHV028(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_received"),
            tableNotExists("release_bundle_received"))),

    BHV029(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_received_column_promotion_id"),
            columnNotExists("release_bundle_received", "promotion_id"))),
    BHV030(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item_column_mutable"),
            columnNotExists("release_bundle_promotion_item", "mutable"))),
    BHV031(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_operation_type"),
            columnNotExists("release_bundle_promotion", "operation_type"))),
    BHV032(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_origin"),
            columnNotExists("release_bundle", "bundle_origin"))),
    BHV033(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_tag"),
            columnNotExists("release_bundle", "bundle_tag"))),
    /**
     * Steps from here through BHV037 use columnSizeNotMatch with a size of 255 instead of an
     * existence check.
     */
    BHV034(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_version"),
            columnSizeNotMatch("release_bundle", "bundle_version", 255))),
    BHV035(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_created_by"),
            columnSizeNotMatch("release_bundle", "bundle_created_by", 255))),
    BHV036(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_audit_column_created_by"),
            columnSizeNotMatch("release_bundle_audit", "created_by", 255))),
    BHV037(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_promotion_created_by"),
            columnSizeNotMatch("release_bundle_promotion", "promotion_created_by", 255))),
    BHV038(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_sources"),
            columnNotExists("release_bundle", "bundle_sources"))),
    BHV039(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_item_source"),
            tableNotExists("release_bundle_item_source"))),
    BHV040(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_item_column_name"),
            columnNotExists("release_bundle_item", "artifact_name"))),
    BHV041(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_column_promotion_authorization_type"),
            columnNotExists("release_bundle", "promotion_authorization_type"))),
    BHV042(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_item_column_package_artifact_role"),
            columnNotExists("release_bundle_item", "package_artifact_role"))),
    BHV043(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_xray_sha256"),
            columnNotExists("release_bundle", "bundle_xray_sha256"))),
    BHV044(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item_column_package_artifact_role"),
            columnNotExists("release_bundle_promotion_item", "package_artifact_role"))),
    BHV045(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_column_draft"),
            columnNotExists("release_bundle", "bundle_draft"))),

    BHV046(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_repo_name_created_index"),
            indexNotExists("release_bundle", "rb_repo_name_created_idx",
                    List.of("bundle_repository", "bundle_name", "bundle_created")))),

    /**
     * As the 47th constant to call addFileSeq, this step gets the script name
     * "047_release_bundle_promotion_item_original_relative_path".
     */
    BHV047(SEQ_SYNC, new CommonScriptFileDbConverter(addFileSeq("release_bundle_promotion_item_original_relative_path"),
            columnNotExists("release_bundle_promotion_item", "original_relative_path"))),

    /**
     * The semicolon ends the constant list; the members after it are shared by every constant.
     */
    ;

    /**
     * Enum constants are initialized before this field's initializer runs. addFileSeq therefore
     * counts up from the default 0 while the constants are built, and this "= 0" sets the counter
     * back to 0 once all 47 constants exist.
     */
    private static int runningSequence = 0;

    /**
     * Set through the Lombok-generated constructor from each constant's first argument, and
     * getByTypes filters on it. Every constant shown uses SEQ_SYNC.
     */
    private final ConverterExecutionType type;

    /**
     * Holds the script-file converter that carries the numbered script name and its condition;
     * description() delegates to it.
     */
    private final DbConverter converter;

    @Override
    public String version() {
        // Uses the constant name, for example "BHV012", as the version identifier, so it follows
        // the declaration names and not the script numbers.
        return name();
    }

    @Override
    public String description() {
        // Delegates to the converter, so the text is whatever that converter reports for its
        // script.
        return converter.description();
    }

    public ConverterExecutionType type() {
        return type;
    }

    public DbConverter converter() {
        return converter;
    }

    @Override
    public String systemVersion() {
        return "";
    }

    @NonNull
    public static DbVersion[] getByTypes(@NonNull ConverterExecutionType... execTypes) {
        // Set.of throws on duplicate or null elements, so passing the same type twice fails
        // instead of being merged. An empty argument list gives an empty set and therefore an
        // empty array. Lombok's @NonNull makes a null array throw NullPointerException.
        var uniqueExecTypes = Set.of(execTypes);
        // values() already lists constants in declaration order, and sorting by ordinal keeps that
        // order explicit, so callers receive steps in the same order their script numbers were
        // assigned. Because SEQ_SYNC is the only type used, getByTypes(SEQ_SYNC) returns all 47
        // steps and any other type returns an empty array.
        return Stream.of(values())
                .filter(version -> uniqueExecTypes.contains(version.type()))
                .sorted(Comparator.comparing(Enum::ordinal))
                .toArray(DbVersion[]::new);
    }

    // Prefixes the script name with a 3-digit sequence number that follows the constants' declaration order
    @NonNull
    private static String addFileSeq(@NonNull String fileName) {
        // The pre-increment gives the first call 1, not 0. Each call advances the shared counter,
        // so the number depends on how many calls came before it during class initialization.
        final int fileSeq = ++runningSequence;
        // %03d pads to three digits, so 7 and "release_bundle_column_xray_triggering_status"
        // become "007_release_bundle_column_xray_triggering_status". Numbers above 999 would print
        // with four digits.
        return String.format("%03d_%s", fileSeq, fileName);
    }
}
