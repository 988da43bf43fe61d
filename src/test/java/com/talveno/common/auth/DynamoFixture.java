package com.talveno.common.auth;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.talveno.common.auth.model.PrivateKey;
import com.talveno.common.auth.model.PublicKey;

/**
 * The mapper a service builds, on the DynamoDB at system property dynamodb.endpoint (dynalite),
 * with PUBLIC_KEYS holding consumers a, b and c and PRIVATE_KEYS holding a's private key.
 */
public class DynamoFixture {
    public static final AmazonDynamoDB CLIENT = AmazonDynamoDBClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("dynamodb.endpoint"), "local"))
            .withCredentials(new TalvenoCredentialsProviderChain()).build();
    public static final DynamoDBMapper MAPPER = new DynamoDBMapper(CLIENT);
    public static final TestKeys KEYS_OF_A;

    static {
        try {
            KEYS_OF_A = new TestKeys();
            for (Class<?> model : new Class<?>[]{PublicKey.class, PrivateKey.class}) {
                CreateTableRequest request = MAPPER.generateCreateTableRequest(model).withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
                TableUtils.createTableIfNotExists(CLIENT, request);
                TableUtils.waitUntilActive(CLIENT, request.getTableName());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String consumer : new String[]{"a", "b", "c"}) {
            PublicKey publicKey = new PublicKey();
            publicKey.setOwnerId(consumer);
            publicKey.setKeyContents(consumer.equals("a") ? KEYS_OF_A.publicPem : "key of " + consumer);
            MAPPER.save(publicKey);
        }
        PrivateKey privateKey = new PrivateKey();
        privateKey.setOwnerId("a");
        privateKey.setKeyContents(KEYS_OF_A.privatePem);
        MAPPER.save(privateKey);
    }
}
