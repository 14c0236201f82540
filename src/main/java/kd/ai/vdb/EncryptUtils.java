package kd.ai.vdb;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The client config holds its password Base64-encoded; null or empty stays as it is.
 */
public class EncryptUtils {
    public static String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
