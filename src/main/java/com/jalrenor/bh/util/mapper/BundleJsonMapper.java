/*
 * Wraps one ObjectMapper and one ObjectWriter behind methods that turn Jackson's checked
 * IOException into the internal server exception from BundleExceptionFactory. Conversion, reading
 * and byte output go through the mapper; only text output goes through the writer.
 */
package com.jalrenor.bh.util.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Reads, converts and writes JSON with one configured object mapper (its naming strategy applies to reading,
 * converting and to bytes), and writes JSON text with the given writer.
 */
@RequiredArgsConstructor
public class BundleJsonMapper {
    /**
     * Shared type token so readValueToMap yields a Map<String, Object> without an unchecked cast.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REF = new TypeReference<>() {
    };

    private final ObjectMapper mapper;
    /**
     * Used only by writeAsJson, so its settings, not the mapper's, shape JSON text output.
     */
    private final ObjectWriter writer;

    @NonNull
    public <T> T convertValue(@NonNull Object value, @NonNull Class<T> clazz) {
        // Jackson's convertValue throws IllegalArgumentException on failure, which is not wrapped
        // here, unlike the read and write methods.
        return mapper.convertValue(value, clazz);
    }

    @NonNull
    public <T> T convertValue(@NonNull Object value, @NonNull TypeReference<T> typeReference) {
        return mapper.convertValue(value, typeReference);
    }

    @NonNull
    public <T> T readValue(byte @NonNull [] input, @NonNull Class<T> clazz) {
        try {
            return mapper.readValue(input, clazz);
        } catch (IOException e) {
            // The message names the target type, e.g. "Failed to read JSON as BundlePayload", to
            // show which read failed.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read JSON as %s", clazz.getSimpleName());
        }
    }

    @NonNull
    public <T> T readValue(byte @NonNull [] input, @NonNull TypeReference<T> typeReference) {
        try {
            return mapper.readValue(input, typeReference);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read JSON as %s", typeReference.getType());
        }
    }

    @NonNull
    public <T> T readValue(@NonNull InputStream input, @NonNull Class<T> clazz) {
        try {
            return mapper.readValue(input, clazz);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read JSON as %s", clazz.getSimpleName());
        }
    }

    @NonNull
    public Map<String, Object> readValueToMap(@NonNull String json) {
        try {
            // A JSON object comes back as a map; input that is not an object fails here and is
            // reported as an internal server error.
            return mapper.readValue(json, MAP_TYPE_REF);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read JSON as a map");
        }
    }

    @NonNull
    public String writeAsJson(@NonNull Object value) {
        try {
            // Uses writer, so JSON text can differ from writeBytes output for the same value.
            return writer.writeValueAsString(value);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to write %s as JSON", value.getClass().getSimpleName());
        }
    }

    public byte[] writeBytes(@NonNull Object value) {
        try {
            // Goes through mapper, not writer, so byte output follows the mapper's configuration.
            return mapper.writeValueAsBytes(value);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to write %s as JSON", value.getClass().getSimpleName());
        }
    }
}
