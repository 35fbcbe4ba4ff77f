package com.calmebex.openapi.sdk;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class IdUtilTest {

    @Test
    public void getIdIsMillisecondTimestampThenDigits() {
        String id = IdUtil.getId();
        assertTrue(id, id.matches("\\d{14}_\\d{3}\\d+"));
    }
}
