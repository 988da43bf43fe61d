/*
 * Unchecked exception for ObjectClaim failures; toJSON wraps a JSONException in it, so its callers
 * need not declare one.
 */
package com.talveno.common.auth.validation;

public class ObjectClaimException extends RuntimeException {

    public ObjectClaimException() {
    }

    public ObjectClaimException(Throwable e) {
        super(e);
    }

    public ObjectClaimException(String message) {
        super(message);
    }

    public ObjectClaimException(String message, Throwable e) {
        super(message, e);
    }
}
