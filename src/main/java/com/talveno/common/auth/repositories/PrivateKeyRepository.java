package com.talveno.common.auth.repositories;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.talveno.common.auth.exception.DBClientException;
import com.talveno.common.auth.model.PrivateKey;

import javax.inject.Inject;
import javax.inject.Named;

public class PrivateKeyRepository {
    private final DynamoDBMapper mapper;

    @Inject
    public PrivateKeyRepository(@Named("SingletonDynamoDBMapper") DynamoDBMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Loads the item whose hash key equals issuer. DynamoDBMapper.load returns null when no item
     * exists, so callers must handle null. SDK failures are rethrown as DBClientException.
     */
    public PrivateKey getPrivateKeyByIssuer(String issuer) throws DBClientException {
        try {
            PrivateKey privateKey = mapper.load(PrivateKey.class, issuer);
            return privateKey;
        } catch (AmazonClientException e) {
            throw new DBClientException("Unable to get PrivateKey=", e);
        }
    }

}
