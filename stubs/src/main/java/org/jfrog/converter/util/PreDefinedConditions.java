package org.jfrog.converter.util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.experimental.UtilityClass;

// Stand-in for the maker's PreDefinedConditions: a converter runs when its condition holds, answered from the
// database's metadata (names are looked up in the case the database stores them, e.g. lower case on PostgreSQL).
@UtilityClass
public class PreDefinedConditions {

    @FunctionalInterface
    public interface Condition {
        boolean test(DatabaseMetaData metaData) throws SQLException;
    }

    public static Condition tableNotExists(String table) {
        return md -> {
            try (ResultSet rs = md.getTables(md.getConnection().getCatalog(), md.getConnection().getSchema(),
                    pattern(md, table), new String[]{"TABLE"})) {
                return !rs.next();
            }
        };
    }

    public static Condition columnNotExists(String table, String column) {
        return md -> {
            try (ResultSet rs = columns(md, table, column)) {
                return !rs.next();
            }
        };
    }

    // True when the column exists with another size than the given one
    public static Condition columnSizeNotMatch(String table, String column, int size) {
        return md -> {
            try (ResultSet rs = columns(md, table, column)) {
                return rs.next() && rs.getInt("COLUMN_SIZE") != size;
            }
        };
    }

    // True when the table has no index of that name nor one on exactly these columns
    public static Condition indexNotExists(String table, String indexName, List<String> columns) {
        return md -> {
            Map<String, List<String>> indexes = new LinkedHashMap<>();
            try (ResultSet rs = md.getIndexInfo(md.getConnection().getCatalog(), md.getConnection().getSchema(),
                    name(md, table), false, false)) {
                while (rs.next()) {
                    if (rs.getString("INDEX_NAME") != null) {
                        indexes.computeIfAbsent(rs.getString("INDEX_NAME").toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                                .add(String.valueOf(rs.getString("COLUMN_NAME")).toLowerCase(Locale.ROOT));
                    }
                }
            }
            List<String> wanted = columns.stream().map(c -> c.toLowerCase(Locale.ROOT)).toList();
            return !indexes.containsKey(indexName.toLowerCase(Locale.ROOT)) && !indexes.containsValue(wanted);
        };
    }

    private static ResultSet columns(DatabaseMetaData md, String table, String column) throws SQLException {
        return md.getColumns(md.getConnection().getCatalog(), md.getConnection().getSchema(),
                pattern(md, table), pattern(md, column));
    }

    private static String name(DatabaseMetaData md, String name) throws SQLException {
        if (md.storesLowerCaseIdentifiers()) {
            return name.toLowerCase(Locale.ROOT);
        }
        return md.storesUpperCaseIdentifiers() ? name.toUpperCase(Locale.ROOT) : name;
    }

    private static String pattern(DatabaseMetaData md, String name) throws SQLException {
        String escape = md.getSearchStringEscape();
        return name(md, name).replace("_", escape + "_").replace("%", escape + "%");
    }
}
