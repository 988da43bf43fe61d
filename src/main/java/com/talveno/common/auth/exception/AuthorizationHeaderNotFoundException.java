/*
 * Checked exception whose message is always the fixed key authorization.header.not.found, with no
 * cause.
 */
package com.talveno.common.auth.exception;

public class AuthorizationHeaderNotFoundException extends Exception {

    private static final long serialVersionUID = 1304085858894493309L;

    public AuthorizationHeaderNotFoundException() {
        super("authorization.header.not.found");
    }

}
