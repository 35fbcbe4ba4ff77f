/*
 * Pins SignUtils.generateSign to a known MD5: entries put in reverse order still sign in key
 * order, and entries whose value is empty, blank or null leave the digest unchanged.
 */
package com.calmebex.openapi.sign;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignUtilsTest {

    /** printf 'sa1b2s' | md5sum */
    private static final String MD5_OF_SA1B2S = "5EE29085AF57D942F21F1C5BA3C2A90A";

    @Test
    public void signsSortedEntriesBetweenSecretsAsUpperCaseMd5() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        assertEquals(MD5_OF_SA1B2S, SignUtils.generateSign(params, "s"));
    }

    @Test
    public void leavesOutEmptyValues() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        params.put("d", " ");
        params.put("e", null);
        // Same constant: "c", "d" and "e" add nothing to the signed text.
        assertEquals(MD5_OF_SA1B2S, SignUtils.generateSign(params, "s"));
    }
}
