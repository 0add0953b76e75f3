package org.jfrog.converter.predefined;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jfrog.converter.DbConverter;
import org.jfrog.converter.util.PreDefinedConditions.Condition;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.jdbc.datasource.DataSourceUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

// Stand-in for the maker's CommonScriptFileDbConverter: when its condition holds, runs the classpath script
// conversion/<dbtype>/<scriptName>.sql (e.g. conversion/postgresql/001_release_bundle.sql) statement by statement;
// statements end with ';' at the end of a line, lines starting with "--" are comments.
@Slf4j
@RequiredArgsConstructor
public class CommonScriptFileDbConverter implements DbConverter {
    private final String scriptName;
    private final Condition condition;

    @Override
    public String description() {
        return scriptName;
    }

    @Override
    public void convert(JdbcHelper jdbcHelper, DbType dbType) throws SQLException {
        DataSource dataSource = jdbcHelper.getDataSource();
        Connection con = DataSourceUtils.doGetConnection(dataSource);
        try {
            if (!condition.test(con.getMetaData())) {
                log.debug("Skipping database conversion {}: already applied", scriptName);
                return;
            }
            String path = "conversion/" + dbType.name().toLowerCase(Locale.ROOT) + "/" + scriptName + ".sql";
            log.info("Running database conversion script {}", path);
            try (Statement stmt = con.createStatement()) {
                for (String sql : readScript(path).split(";[ \\t]*(\\R|$)")) {
                    if (!sql.isBlank()) {
                        stmt.execute(sql.strip());
                    }
                }
            }
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    private static String readScript(String path) {
        try {
            String script = IOUtils.resourceToString(path, UTF_8, CommonScriptFileDbConverter.class.getClassLoader());
            return script.replaceAll("(?m)^\\s*--.*$", "");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read database conversion script " + path, e);
        }
    }
}
