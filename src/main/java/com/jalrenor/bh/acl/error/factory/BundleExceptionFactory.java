/*
 * Builds the module's exceptions from a printf-style format and its arguments, with one method per
 * status and overloads that also take the cause. Every method formats through the private helper,
 * so a format given without arguments is used verbatim. The class holds no state.
 */
package com.jalrenor.bh.acl.error.factory;

import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.BundleConflictException;
import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.BundleNotImplementedException;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.base.BundleException;

import lombok.experimental.UtilityClass;

/**
 * Builds the module's errors from a message format and its arguments, optionally with the cause.
 */
@UtilityClass
public class BundleExceptionFactory {

    /**
     * buildUnprocessableEntityException uses this status with the plain BundleException type
     * rather than a subclass.
     */
    private static final int UNPROCESSABLE_ENTITY = 422;

    public static BundleBadRequestException buildBadRequestException(String format, Object... args) {
        return new BundleBadRequestException(format(format, args));
    }

    /**
     * The cause comes first because a Throwable placed after the format would be taken as a
     * varargs argument, for example buildBadRequestException(e, "Bad path %s", path).
     */
    public static BundleBadRequestException buildBadRequestException(Throwable cause, String format, Object... args) {
        return new BundleBadRequestException(format(format, args), cause);
    }

    public static BundleConflictException buildConflictException(String format, Object... args) {
        return new BundleConflictException(format(format, args));
    }

    public static BundleConflictException buildConflictException(Throwable cause, String format, Object... args) {
        return new BundleConflictException(format(format, args), cause);
    }

    public static BundleForbiddenException buildForbiddenException(String format, Object... args) {
        return new BundleForbiddenException(format(format, args));
    }

    public static BundleForbiddenException buildForbiddenException(Throwable cause, String format, Object... args) {
        return new BundleForbiddenException(format(format, args), cause);
    }

    public static BundleInternalServerException buildInternalServerException(String format, Object... args) {
        return new BundleInternalServerException(format(format, args));
    }

    public static BundleInternalServerException buildInternalServerException(Throwable cause, String format, Object... args) {
        return new BundleInternalServerException(format(format, args), cause);
    }

    public static BundleNotFoundException buildNotFoundException(String format, Object... args) {
        return new BundleNotFoundException(format(format, args));
    }

    public static BundleNotFoundException buildNotFoundException(Throwable cause, String format, Object... args) {
        return new BundleNotFoundException(format(format, args), cause);
    }

    public static BundleNotImplementedException buildNotImplementedException(String format, Object... args) {
        return new BundleNotImplementedException(format(format, args));
    }

    /**
     * Returns the base type with status 422 and no cause. Both messages get the same formatted
     * text.
     */
    public static BundleException buildUnprocessableEntityException(String format, Object... args) {
        return new BundleException(UNPROCESSABLE_ENTITY, format(format, args), null);
    }

    /**
     * Keeps the cause's status, so wrapping a 404 with "Failed to load %s" still yields 404.
     */
    public static BundleWrappedException buildWrappedException(BundleException cause, String format, Object... args) {
        return new BundleWrappedException(format(format, args), cause);
    }

    private static String format(String format, Object... args) {
        // Without arguments the format is returned as is, so a message such as "Progress 100%"
        // doesn't make String.format throw. With arguments, a stray '%' in the format would still
        // fail.
        return args.length == 0 ? format : String.format(format, args);
    }
}
