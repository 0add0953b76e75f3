package com.jalrenor.bh.util;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Utility for working with enum ordinals.
 */
@UtilityClass
public class BundleEnumUtils {

    /**
     * Maps the given enums to their ordinals.
     */
    public static <T extends Enum<?>> List<Integer> ordinals(T... enums) {
        // Ordinals follow declaration order, so reordering enum constants changes these values. No
        // arguments give an empty list.
        return Arrays.stream(enums).map(Enum::ordinal).toList();
    }
}
