/*
 * Tries credential sources in listed order: the system-property provider above, then environment
 * variables, the SDK's own system properties, the profile file and instance-profile credentials,
 * using the first that succeeds.
 */
package com.talveno.common.auth;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;

public class TalvenoCredentialsProviderChain extends AWSCredentialsProviderChain {

    public TalvenoCredentialsProviderChain() {
        super(new AWSCredentialsProvider[]{
                new TalvenoCredentialsProvider(),
                new EnvironmentVariableCredentialsProvider(),
                new SystemPropertiesCredentialsProvider(),
                new ProfileCredentialsProvider(),
                new InstanceProfileCredentialsProvider()
        });
    }
}
