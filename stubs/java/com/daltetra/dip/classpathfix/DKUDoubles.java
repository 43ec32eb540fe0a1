// Stand-in for the platform's double parsing helper.
package com.daltetra.dip.classpathfix;

import com.google.common.primitives.Doubles;

public class DKUDoubles {
    /** The parsed value, or null if the string is not a number. */
    public static Double tryParse(String s) {
        return Doubles.tryParse(s);
    }
}
