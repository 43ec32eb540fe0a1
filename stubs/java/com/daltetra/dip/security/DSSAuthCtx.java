// Stand-in for the platform's authorization context of a user; the API node only uses the no-user one.
package com.daltetra.dip.security;

public class DSSAuthCtx extends AuthCtx {
    public static DSSAuthCtx newNone() {
        return new DSSAuthCtx();
    }
}
