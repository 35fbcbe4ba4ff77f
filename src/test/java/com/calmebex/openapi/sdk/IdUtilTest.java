/*
 * Checks IdUtil.getId only through what it returns: the shape of one id, and, with 16 threads
 * calling it for two seconds, that each id's leading time lies between the clock readings taken
 * around its call.
 */
package com.calmebex.openapi.sdk;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IdUtilTest {

    @Test
    public void getIdIsMillisecondTimestampThenDigits() {
        String id = IdUtil.getId();
        // Fourteen digits, an underscore, then at least four digits.
        assertTrue(id, id.matches("\\d{14}_\\d{3}\\d+"));
    }

    @Test
    public void getIdFromManyThreadsKeepsEachCallsTime() throws Exception {
        List<String> wrong = new CopyOnWriteArrayList<String>();
        long end = System.currentTimeMillis() + 2000;
        Thread[] threads = new Thread[16];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                // One per thread, as a shared SimpleDateFormat is not thread-safe.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
                while (System.currentTimeMillis() < end) {
                    long before = System.currentTimeMillis();
                    String id = IdUtil.getId();
                    long after = System.currentTimeMillis();
                    try {
                        long time = format.parse(id.substring(0, 18)).getTime();
                        if (time < before || time > after) {
                            wrong.add(id);
                        }
                    } catch (Exception e) {
                        // Ids that fail to parse count as wrong too.
                        wrong.add(id);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing text rather than size makes a failure list the wrong ids.
        assertEquals("[]", wrong.toString());
    }
}
