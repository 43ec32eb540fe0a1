// Stand-in for the platform's authorization context: on the API node every access runs without a user.
package com.daltetra.dip.security;

public class AuthCtx {
}
