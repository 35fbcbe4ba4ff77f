package com.calmebex.openapi.sign;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * False for null, for "" and for a string made only of white space.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.chars().anyMatch(c -> !Character.isWhitespace(c));
    }
}
