/*
 * Supplies AWS credentials from the AWS_ACCESS_KEY_ID and AWS_SECRET_KEY Java system properties,
 * trimming both and throwing AmazonClientException unless both are non-empty, which lets a
 * provider chain move on to its next source.
 */
package com.talveno.common.auth;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.util.StringUtils;

public class TalvenoCredentialsProvider implements AWSCredentialsProvider {

    public AWSCredentials getCredentials() {
        // Pull the credentials from Java system properties
        String accessKey = StringUtils.trim(System.getProperty("AWS_ACCESS_KEY_ID"));
        String secretKey = StringUtils.trim(System.getProperty("AWS_SECRET_KEY"));
        if (!StringUtils.isNullOrEmpty(accessKey) &&
                !StringUtils.isNullOrEmpty(secretKey)) {
            return new BasicAWSCredentials(accessKey, secretKey);
        } else {
            throw new AmazonClientException("Unable to load AWS credentials from Java system "
                    + "properties (AWS_ACCESS_KEY_ID and AWS_SECRET_KEY)");
        }
    }

    /**
     * Nothing to refresh, because the properties are read again on every getCredentials call.
     */
    public void refresh() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
