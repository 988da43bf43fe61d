/*
 * Unchecked exception for KMS operations, built mostly through static factories that fill
 * MessageFormat templates with an operation name and a detail message. None of the factories keeps
 * an underlying cause. Only the two-argument constructor can carry one.
 */
package com.talveno.common.auth.exception;

import java.text.MessageFormat;

public class KMSServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Template for cloud service failures, filled by awsServiceException. For example, ("decrypt",
     * "throttled") becomes "Operation decrypt failed due to AWS Service exception: throttled".
     */
    public static final String AWS_SERVICE_ERROR = "Operation {0} failed due to AWS Service exception: {1}";
    public static final String SECURITY_ERROR = "Operation {0} failed due to Java Security exception: {1}";
    /**
     * Generic template shared by encryptError, decryptError and digestTooOld, so their messages
     * can be told apart only by the arguments passed.
     */
    public static final String OPERATION_FAILED = "Operation {0} failed: {1}";

    public static KMSServiceException awsServiceException(String operation, String msg) {
        return new KMSServiceException(MessageFormat.format(AWS_SERVICE_ERROR, operation, msg));
    }

    public static KMSServiceException javaSecurityException(String operation, String msg) {
        return new KMSServiceException(MessageFormat.format(SECURITY_ERROR, operation, msg));
    }

    public static KMSServiceException encryptError(String operation, String msg) {
        return new KMSServiceException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static KMSServiceException decryptError(String operation, String msg) {
        return new KMSServiceException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public static KMSServiceException digestTooOld(String operation, String msg) {
        return new KMSServiceException(MessageFormat.format(OPERATION_FAILED, operation, msg));
    }

    public KMSServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public KMSServiceException(String message) {
        super(message);
    }

}
