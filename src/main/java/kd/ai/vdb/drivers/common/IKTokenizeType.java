/*
 * Maps between TokenizeType and the analyzer name stored in an index mapping. The configured
 * default tokenize type is the only analyzer name it recognises.
 */
package kd.ai.vdb.drivers.common;

import java.util.Objects;

import kd.ai.vdb.drivers.es.ES68Config;
import kd.ai.vdb.objects.TokenizeType;
import kd.bos.util.StringUtils;

public class IKTokenizeType {
    public static String from(TokenizeType tokenizeType) {
        // A null argument throws NullPointerException, and any constant other than DEFAULT, NONE
        // included, throws IllegalArgumentException.
        switch (Objects.requireNonNull(tokenizeType)) {
            case DEFAULT:
                return ES68Config.current().getDefaultTokenizeType();
            default:
                throw new IllegalArgumentException("tokenizeType can't  be NONE");
        }
    }

    public static TokenizeType to(String tokenizeType) {
        // A missing analyzer maps to NONE. Otherwise the name must equal the configured default,
        // ignoring case, or it is rejected.
        if (StringUtils.isEmpty(tokenizeType)) {
            return TokenizeType.NONE;
        }
        if (tokenizeType.equalsIgnoreCase(ES68Config.current().getDefaultTokenizeType())) {
            return TokenizeType.DEFAULT;
        }
        throw new IllegalArgumentException("Unsupported tokenizeType:" + tokenizeType);
    }
}
