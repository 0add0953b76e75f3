package org.jfrog.security.crypto.signing.dsse.util;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import lombok.experimental.UtilityClass;

import static java.nio.charset.StandardCharsets.UTF_8;

// Stand-in for the maker's DsseUtils: base64 as DSSE uses it and the DSSE pre-authentication encoding (what gets signed).
@UtilityClass
public class DsseUtils {

    // Accepts standard and URL-safe base64, as DSSE allows both
    public static byte[] decodeBase64(String value) {
        boolean urlSafe = value.indexOf('-') >= 0 || value.indexOf('_') >= 0;
        return (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(value);
    }

    public static String encodeBase64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    // PAE(type, body) = "DSSEv1" SP LEN(type) SP type SP LEN(body) SP body
    public static byte[] pae(String payloadType, byte[] payload) {
        byte[] type = payloadType.getBytes(UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("DSSEv1 " + type.length + " ").getBytes(UTF_8));
        out.writeBytes(type);
        out.writeBytes((" " + payload.length + " ").getBytes(UTF_8));
        out.writeBytes(payload);
        return out.toByteArray();
    }
}
