/*
 * An emptiness check that accepts null; whitespace counts as not empty.
 */
package org.galvovel.core.util;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
