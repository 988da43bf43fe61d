/*
 * Unchecked exception for a missing private key, carrying an optional mutable error code beside
 * the formatted message. The static factory fills the "Operation {0} failed: {1}" template and
 * leaves the code null.
 */
package com.talveno.common.auth.exception;

import java.text.MessageFormat;

public class PrivateKeyNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final String OPERATION_FAILED = "Operation {0} failed: {1}";

    public static PrivateKeyNotFoundException privateKeyNotFoundError(String operation, String msg) {
        return new PrivateKeyNotFoundException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    /**
     * Null unless given through the two-argument constructor or setErrorCode.
     */
    protected String errorCode;

    public PrivateKeyNotFoundException(String message) {
        this(message, null);
    }

    public PrivateKeyNotFoundException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns this so a code can be attached inline, for example throw privateKeyNotFoundError(op,
     * msg).setErrorCode(code).
     */
    public PrivateKeyNotFoundException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

}
