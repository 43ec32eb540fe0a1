// Stand-in for the platform's dataset output: only the write mode is needed.
package com.daltetra.dip.output;

public interface Output {
    /** OVERWRITE replaces any existing data. */
    enum WriteMode { OVERWRITE }
}
