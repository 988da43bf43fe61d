/*
 * Loads one PublicKey item by its hash key, the owner id, through the DynamoDB mapper; when no
 * item exists, the mapper's null is returned unchanged.
 */
package com.talveno.common.auth.repositories;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.talveno.common.auth.model.PublicKey;

import javax.inject.Named;

public class PublicKeyRepository {
    private DynamoDBMapper mapper;

    public PublicKeyRepository(@Named("SingletonDynamoDBMapper") DynamoDBMapper mapper) {
        this.mapper = mapper;
    }

    public PublicKey retrievePublicKeyByOwnerId(String ownerId) {
        PublicKey publicKey = mapper.load(PublicKey.class, ownerId);
        return publicKey;
    }
}
