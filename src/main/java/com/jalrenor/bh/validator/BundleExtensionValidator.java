package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleExtensionContext;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Validator class for bundle extension related validation.
 *
 */
@UtilityClass
public class BundleExtensionValidator {

    /**
     * Ensure the extension name starts with the custom extension prefix.
     *
     * @throws BundleException in case of prefix mismatch
     */
    public void validateExtensionNamePrefix(@NonNull BundleExtensionContext ctx) throws BundleException {
        // The check is case-sensitive: any name not starting with exactly "custom-", such as
        // "Custom-x", is rejected as a bad request.
        if (!ctx.getExtension().startsWith("custom-")) {
            throw BundleExceptionFactory.buildBadRequestException(
                    "Invalid extension name: %s; starts with a reserved prefix", ctx.getExtension());
        }
    }
}
