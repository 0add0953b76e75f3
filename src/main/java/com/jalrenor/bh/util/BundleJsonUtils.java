/*
 * Turns JSON into typed objects and objects back into JSON text or bytes, under three fixed naming
 * conventions. Each convention is one shared static BundleJsonMapper, built once at class load
 * from a reading ObjectMapper and an ObjectWriter, so every call uses the same configuration. The
 * static methods only choose a mapper and an input form and pass the call on. A helper hashes
 * nested string maps into a digest that stays the same whatever order the caller's maps iterate
 * in.
 */
package com.jalrenor.bh.util;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.bh.util.mapper.BundleJsonMapper;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

import static com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES;
import static com.fasterxml.jackson.databind.PropertyNamingStrategies.LOWER_CAMEL_CASE;
import static com.fasterxml.jackson.databind.PropertyNamingStrategies.SNAKE_CASE;
import static java.nio.charset.StandardCharsets.UTF_8;

@UtilityClass
public class BundleJsonUtils {

    /**
     * Snake-case mapper: a Java property such as userId reads from the key "user_id". Unknown JSON
     * fields are ignored instead of failing, and null properties are left out.
     */
    public static final BundleJsonMapper JSON_MAPPER_SNAKE_CASE = new BundleJsonMapper(
            new ObjectMapper(getJsonFactory())
                    .configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setDefaultPropertyInclusion(Include.NON_NULL)
                    .setPropertyNamingStrategy(SNAKE_CASE),
            new ObjectMapper()
                    .setDefaultPropertyInclusion(Include.NON_NULL)
                    .writerWithDefaultPrettyPrinter()
    );

    /**
     * Same settings as the snake-case mapper, but property names keep lower camel case, so userId
     * reads from the key "userId".
     */
    private static final BundleJsonMapper JSON_MAPPER_CAMEL_CASE = new BundleJsonMapper(
            new ObjectMapper(getJsonFactory())
                    .configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setDefaultPropertyInclusion(Include.NON_NULL)
                    .setPropertyNamingStrategy(LOWER_CAMEL_CASE),
            new ObjectMapper()
                    .setDefaultPropertyInclusion(Include.NON_NULL)
                    .writerWithDefaultPrettyPrinter()
    );

    /**
     * No naming strategy is set, and the writer has no pretty printer, so output is compact. The
     * hash helper relies on this fixed shape.
     */
    private static final BundleJsonMapper JSON_MAPPER_DISTRIBUTION_CASE = new BundleJsonMapper(
            new ObjectMapper(getJsonFactory())
                    .configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setDefaultPropertyInclusion(Include.NON_NULL),
            new ObjectMapper()
                    .setDefaultPropertyInclusion(Include.NON_NULL)
                    .writer()
    );

    // JSON TO CLASS
    @NonNull
    public static <T> T convertSnakeCase(@NonNull final Object value,
                                         @NonNull final Class<T> clazz) {
        // Goes straight from one in-memory value to the target class under the snake-case
        // settings, without the caller handling any JSON text.
        return JSON_MAPPER_SNAKE_CASE.convertValue(value, clazz);
    }

    @NonNull
    public static <T> T convertCamelCase(@NonNull final Object value,
                                         @NonNull final Class<T> clazz) {
        return JSON_MAPPER_CAMEL_CASE.convertValue(value, clazz);
    }

    @NonNull
    public static <T> T convertCamelCase(@NonNull final Object value,
                                         @NonNull final TypeReference<T> clazz) {
        // The TypeReference overload keeps generic type arguments such as List<Foo>, which a Class
        // cannot hold.
        return JSON_MAPPER_CAMEL_CASE.convertValue(value, clazz);
    }

    @NonNull
    public static <T> T readSnakeCase(final byte @NonNull [] input,
                                      @NonNull final Class<T> clazz) {
        return JSON_MAPPER_SNAKE_CASE.readValue(input, clazz);
    }

    @NonNull
    public static <T> T readSnakeCase(final byte @NonNull [] input,
                                      @NonNull final TypeReference<T> typeReference) {
        return JSON_MAPPER_SNAKE_CASE.readValue(input, typeReference);
    }

    @NonNull
    public static <T> T readSnakeCase(@NonNull final InputStream stream,
                                      @NonNull final Class<T> clazz) {
        return JSON_MAPPER_SNAKE_CASE.readValue(stream, clazz);
    }

    @NonNull
    public static <T> T readSnakeCase(@NonNull final String json,
                                      @NonNull final Class<T> clazz) {
        // The string is encoded as UTF-8 first, so it is read by the same stream path as the
        // InputStream overload above.
        final InputStream stream = IOUtils.toInputStream(json, UTF_8);
        return JSON_MAPPER_SNAKE_CASE.readValue(stream, clazz);
    }

    @NonNull
    public static <T> T readCamelCase(@NonNull final InputStream stream,
                                      @NonNull final Class<T> clazz) {
        return JSON_MAPPER_CAMEL_CASE.readValue(stream, clazz);
    }

    @NonNull
    public static <T> T readCamelCase(final byte @NonNull [] input,
                                      @NonNull final Class<T> clazz) {
        return JSON_MAPPER_CAMEL_CASE.readValue(input, clazz);
    }

    @NonNull
    public static <T> T readCamelCase(final byte @NonNull [] input,
                                      @NonNull final TypeReference<T> typeReference) {
        return JSON_MAPPER_CAMEL_CASE.readValue(input, typeReference);
    }

    // CLASS TO JSON
    @NonNull
    public static String writeJsonSnakeCase(@NonNull final Object value) {
        return JSON_MAPPER_SNAKE_CASE.writeAsJson(value);
    }

    @NonNull
    public static String writeJsonCamelCase(@NonNull final Object value) {
        return JSON_MAPPER_CAMEL_CASE.writeAsJson(value);
    }

    @NonNull
    public static String writeJsonAsDistributionCase(@NonNull final Object value) {
        // Used by getTargetMappingsSha256, so any change to this mapper's output changes every
        // digest it returns.
        return JSON_MAPPER_DISTRIBUTION_CASE.writeAsJson(value);
    }

    // CLASS TO BYTES
    public static byte[] writeBytesSnakeCase(@NonNull final Object value) {
        return JSON_MAPPER_SNAKE_CASE.writeBytes(value);
    }

    public static byte[] writeBytesCamelCase(@NonNull final Object value) {
        return JSON_MAPPER_CAMEL_CASE.writeBytes(value);
    }

    // UTILS
    @NonNull
    public static String getTargetMappingsSha256(@NonNull final Map<String, Map<String, String>> mappings) {
        // The outer and inner maps are copied into TreeMaps so keys come out in sorted order. For
        // example, {"b":{"y":"2","x":"1"},"a":{}} becomes {"a":{},"b":{"x":"1","y":"2"}}. A null
        // key, or a null inner map, makes the TreeMap constructor or put throw
        // NullPointerException.
        final Map<String, Map<String, String>> targetsMappingsSorted = new TreeMap<>();
        mappings.forEach((k, v) -> targetsMappingsSorted.put(k, new TreeMap<>(v)));
        final String targetMappingsJson = writeJsonAsDistributionCase(targetsMappingsSorted);
        // sha256Hex encodes the string as UTF-8 and returns 64 lowercase hex characters.
        return DigestUtils.sha256Hex(targetMappingsJson);
    }

    @NonNull
    private static JsonFactory getJsonFactory() {
        // Raising maxStringLength to Integer.MAX_VALUE removes Jackson's default cap on the length
        // of a single string token. Only the reading ObjectMappers are built on this factory.
        return JsonFactory.builder().build()
                .setStreamReadConstraints(StreamReadConstraints.builder()
                        .maxStringLength(Integer.MAX_VALUE)
                        .build());
    }

}
