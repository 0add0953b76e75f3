package org.jfrog.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

// Stand-in for the maker's JdbcHelper: runs SQL on a DataSource through Spring's DataSourceUtils (so @Transactional
// code shares the connection), binds parameters in order and expands "(#)" to one "?" per element of a Collection.
@Getter
@RequiredArgsConstructor
public class JdbcHelper {
    private final DataSource dataSource;

    // The returned ResultSet releases its statement and connection when closed
    public ResultSet executeSelect(String sql, Object... params) throws SQLException {
        Connection con = DataSourceUtils.doGetConnection(dataSource);
        PreparedStatement stmt = null;
        try {
            stmt = prepare(con, sql, params);
            return releasing(stmt.executeQuery(), stmt, con);
        } catch (SQLException | RuntimeException e) {
            JdbcUtils.closeStatement(stmt);
            DataSourceUtils.releaseConnection(con, dataSource);
            throw e;
        }
    }

    public int executeSelectCount(String sql, Object... params) throws SQLException {
        try (ResultSet rs = executeSelect(sql, params)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        Connection con = DataSourceUtils.doGetConnection(dataSource);
        try (PreparedStatement stmt = prepare(con, sql, params)) {
            return stmt.executeUpdate();
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        Object[] args = params == null ? new Object[0] : params;
        List<Object> values = new ArrayList<>();
        StringBuilder query = new StringBuilder(sql.length());
        Iterator<?> pending = Collections.emptyIterator();
        boolean quoted = false;
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            quoted ^= c == '\'';
            if (!quoted && sql.startsWith("(#)", i)) {
                Collection<?> list = asCollection(arg(args, next++, sql));
                query.append(list.isEmpty() ? "(NULL)" : "(" + "?, ".repeat(list.size() - 1) + "?)");
                values.addAll(list);
                i += 2;
                continue;
            }
            if (!quoted && c == '?') {
                if (!pending.hasNext()) {
                    pending = asCollection(arg(args, next++, sql)).iterator();
                }
                values.add(pending.next());
            }
            query.append(c);
        }
        PreparedStatement stmt = con.prepareStatement(query.toString());
        try {
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            return stmt;
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    private static Object arg(Object[] args, int index, String sql) throws SQLException {
        if (index >= args.length) {
            throw new SQLException("Not enough parameters (" + args.length + ") for the placeholders of: " + sql);
        }
        return args[index];
    }

    private static Collection<?> asCollection(Object value) {
        return value instanceof Collection<?> collection ? collection : Collections.singletonList(value);
    }

    private ResultSet releasing(ResultSet rs, PreparedStatement stmt, Connection con) {
        AtomicBoolean closed = new AtomicBoolean();
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, methodArgs) -> {
                    if (method.getName().equals("close") && method.getParameterCount() == 0) {
                        if (closed.getAndSet(true)) {
                            return null;
                        }
                        try {
                            JdbcUtils.closeResultSet(rs);
                            JdbcUtils.closeStatement(stmt);
                        } finally {
                            DataSourceUtils.releaseConnection(con, dataSource);
                        }
                        return null;
                    }
                    try {
                        return method.invoke(rs, methodArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
