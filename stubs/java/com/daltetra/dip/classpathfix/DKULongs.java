// Stand-in for the platform's long parsing helper.
package com.daltetra.dip.classpathfix;

import com.google.common.primitives.Longs;

public class DKULongs {
    /** The parsed value, or null if the string is not an integer. */
    public static Long tryParse(String s) {
        return Longs.tryParse(s);
    }
}
