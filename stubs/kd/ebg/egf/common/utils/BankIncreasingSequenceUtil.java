/*
 * Stand-in for the bank-gateway host: an increasing counter for each key, starting at 1. The host
 * keeps it in a shared store; this one lives in the JVM.
 */
package kd.ebg.egf.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BankIncreasingSequenceUtil {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static long getIncreasingSequence(String key) {
        return COUNTERS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }
}
