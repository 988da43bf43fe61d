/*
 * Unchecked exception for missing public keys, carrying an optional mutable error code beside the
 * message. Its two static factories format the same "Operation {0} failed: {1}" template and leave
 * the code null. One is for no keys being found, the other for one expected key.
 */
package com.talveno.common.auth.exception;

import java.text.MessageFormat;

public class PublicKeyNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final String OPERATION_FAILED = "Operation {0} failed: {1}";

    public static PublicKeyNotFoundException publicKeysNotFoundError(String operation, String msg) {
        return new PublicKeyNotFoundException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static PublicKeyNotFoundException expectedPublicKeyNotFoundError(String operation, String msg) {
        return new PublicKeyNotFoundException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    /**
     * Null unless set through the two-argument constructor or setErrorCode. Subclasses can also
     * reach it directly because it is protected.
     */
    protected String errorCode;

    public PublicKeyNotFoundException(String message) {
        this(message, null);
    }

    public PublicKeyNotFoundException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Mutates this instance and returns it, so a code can be chained onto a factory result before
     * throwing.
     */
    public PublicKeyNotFoundException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

}
