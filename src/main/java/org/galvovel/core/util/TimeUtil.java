/*
 * The wall-clock time in epoch milliseconds, taken from the system clock.
 */
package org.galvovel.core.util;

public class TimeUtil {
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
