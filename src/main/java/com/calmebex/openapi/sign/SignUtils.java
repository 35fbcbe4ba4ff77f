package com.calmebex.openapi.sign;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名工具
 */
public final class SignUtils {

    private SignUtils() {
    }

    /**
     * The entries in ascending key order, those with an empty value left out, each written as key
     * then value; the secret before and after; the MD5 of its UTF-8 bytes as 32 upper-case hex
     * digits. Example: {b: "2", a: "1"} with secret "s" signs "sa1b2s".
     */
    public static String generateSign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder().append(secret);
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (StringUtils.isNotEmpty(entry.getValue())) {
                text.append(entry.getKey()).append(entry.getValue());
            }
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
