/*
 * Returns the authenticated user's name from the Spring Security context holder, or the fixed
 * _system_ name otherwise.
 */
package com.jalrenor.bh.util;

import java.security.Principal;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import static java.util.Optional.ofNullable;

/**
 * Utility class for authenticating operations.
 */
@UtilityClass
public class BundleAuthUtils {

    public final String USERNAME_SYSTEM = "_system_";

    @NonNull
    public static String getCurrentUsername() {
        // Optional.map turns a null context, authentication or name into the fallback, so the
        // result is never null.
        return ofNullable(SecurityContextHolder.getContext())
                .map(SecurityContext::getAuthentication)
                .map(Principal::getName)
                .orElse(USERNAME_SYSTEM);
    }
}
