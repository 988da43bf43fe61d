/*
 * Unchecked exception for JWT failures. Its four static factories all format the same template, so
 * they differ only in the method name.
 */
package com.talveno.common.auth.exception;

import java.text.MessageFormat;

public class JwtException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * MessageFormat pattern: {0} is the operation and {1} the detail. For example,
     * generateTokenError("sign", "no key") yields "Operation sign failed: no key". Factories built
     * on it attach no cause.
     */
    public static final String OPERATION_FAILED = "Operation {0} failed: {1}";

    public static JwtException getIssuerPublicKeyError(String operation, String msg) {
        return new JwtException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static JwtException generateTokenError(String operation, String msg) {
        return new JwtException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static JwtException invalidPrivateKeyError(String operation, String msg) {
        return new JwtException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static JwtException validateTokenError(String operation, String msg) {
        return new JwtException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public JwtException(String message, Throwable cause) {
        super(message, cause);
    }

    public JwtException(String message) {
        super(message);
    }

}
