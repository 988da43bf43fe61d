/*
 * Checked exception for database client failures. Callers must catch or declare it, and may supply
 * a message and a cause.
 */
package com.talveno.common.auth.exception;

public class DBClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBClientException() {
        super();
    }

    public DBClientException(String message) {
        super(message);
    }

    public DBClientException(String message, Throwable t) {
        super(message, t);
    }
}
