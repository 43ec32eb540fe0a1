// Stand-in for the platform's error context: log4j NDC scopes and internal-error exceptions.
package com.daltetra.dip.utils;

import org.apache.log4j.NDC;

public class ErrorContext {
    /** Pops the NDC entry pushed by pushWithNDC. */
    public static class ACNDC implements AutoCloseable {
        @Override
        public void close() {
            NDC.pop();
        }
    }

    public static ACNDC pushWithNDC(String s) {
        NDC.push(s);
        return new ACNDC();
    }

    /** Internal consistency error (ends as HTTP 500). */
    public static IllegalStateException ice(String msg) {
        return new IllegalStateException(msg);
    }
}
