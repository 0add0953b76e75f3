/*
 * Swaps oldValue for newValue only when oldValue is present; in a list, the new value is appended
 * at the end rather than put at the old position.
 */
package com.jalrenor.bh.util;

import java.util.Collection;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleCollectionUtils {

    public <T> void replaceIfContains(@NonNull Collection<T> values, @NonNull T oldValue, @NonNull T newValue) {
        if (values.contains(oldValue)) {
            values.remove(oldValue);
            values.add(newValue);
        }
    }
}
