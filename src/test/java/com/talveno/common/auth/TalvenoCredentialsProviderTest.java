package com.talveno.common.auth;

import static org.junit.Assert.assertEquals;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TalvenoCredentialsProviderTest {
    private Properties saved;

    @Before
    public void save() {
        saved = (Properties) System.getProperties().clone();
        System.setProperty("aws.accessKeyId", "sdk-key");
        System.setProperty("aws.secretKey", "sdk-secret");
    }

    @After
    public void restore() {
        System.setProperties(saved);
    }

    @Test
    public void ownPropertiesAreTrimmedAndComeBeforeTheSdkProperties() {
        System.setProperty("AWS_ACCESS_KEY_ID", "  own-key ");
        System.setProperty("AWS_SECRET_KEY", " own-secret\t");
        AWSCredentials credentials = new TalvenoCredentialsProvider().getCredentials();
        assertEquals("own-key", credentials.getAWSAccessKeyId());
        assertEquals("own-secret", credentials.getAWSSecretKey());
        assertEquals("own-key", new TalvenoCredentialsProviderChain().getCredentials().getAWSAccessKeyId());
    }

    @Test
    public void blankOwnPropertyFallsThroughToTheSdkProviders() {
        System.setProperty("AWS_SECRET_KEY", "   ");
        try {
            new TalvenoCredentialsProvider().getCredentials();
            throw new AssertionError("blank secret accepted");
        } catch (AmazonClientException expected) {
        }
        assertEquals("sdk-key", new TalvenoCredentialsProviderChain().getCredentials().getAWSAccessKeyId());
    }
}
