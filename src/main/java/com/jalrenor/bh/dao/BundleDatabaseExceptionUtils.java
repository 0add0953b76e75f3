/*
 * Executes a caller-supplied block of JDBC work and rethrows any SQLException it raises as the
 * BundleException built by BundleExceptionFactory.buildInternalServerException. The caught
 * exception, the format and the args are all passed to that factory. The two overloads differ only
 * in whether the block returns a value.
 */
package com.jalrenor.bh.dao;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Runs database work and turns its {@link SQLException}s into the module's {@link BundleException}s.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class BundleDatabaseExceptionUtils {

    @FunctionalInterface
    public interface InterceptingSupplier<T> {
        T get() throws SQLException;
    }

    @FunctionalInterface
    public interface InterceptingRunnable {
        void run() throws SQLException;
    }

    /**
     * On success the supplier's value is returned unchanged. Only SQLException is converted, so
     * unchecked exceptions from the supplier pass through as they are.
     */
    public static <T> T interceptSqlException(@NonNull InterceptingSupplier<T> supplier, @NonNull String format,
                                       Object... args) throws BundleException {
        try {
            return supplier.get();
        } catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, format, args);
        }
    }

    public static void interceptSqlException(@NonNull InterceptingRunnable runnable, @NonNull String format,
                                      Object... args) throws BundleException {
        try {
            runnable.run();
        } catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, format, args);
        }
    }
}
