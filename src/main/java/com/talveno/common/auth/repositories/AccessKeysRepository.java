/*
 * Looks up public keys in DynamoDB for a list of consumer identifiers. getPublicKeysByConsumers
 * builds a scan filter through getAcceptableClientsFilter, which asks the DynamoDBReflectorHelper
 * for PublicKey's hash key attribute name and matches it with an IN condition. It then runs a
 * mapper scan and copies the results into a plain list. An empty result is an error rather than an
 * empty list, and SDK client failures are rethrown as DBClientException.
 */
package com.talveno.common.auth.repositories;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.PaginatedScanList;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.talveno.common.auth.exception.DBClientException;
import com.talveno.common.auth.exception.PublicKeyNotFoundException;
import com.talveno.common.auth.helpers.DynamoDBReflectorHelper;
import com.talveno.common.auth.model.PublicKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeysRepository {
    private final static Logger logger = LoggerFactory.getLogger(AccessKeysRepository.class);
    private final DynamoDBMapper mapper;
    /**
     * Not final, so the setter can replace it; the filter builder reads it through the getter on
     * every call, so a replacement takes effect on the next lookup.
     */
    private DynamoDBReflectorHelper dynamoDBReflectorHelper;

    private static final String REQUESTED_PUBLIC_KEYS_DOES_NOT_EXIST_MSG = "Could not find the requested public keys";
    private static final String LOAD_PUBLIC_KEYS_OP = "getRequestedPublicKeys";

    @Inject
    public AccessKeysRepository(@Named("SingletonDynamoDBMapper") DynamoDBMapper mapper) {
        this.mapper = mapper;
        this.dynamoDBReflectorHelper = new DynamoDBReflectorHelper();
    }

    public DynamoDBReflectorHelper getDynamoDBReflectorHelper() {
        return dynamoDBReflectorHelper;
    }

    public void setDynamoDBReflectorHelper(DynamoDBReflectorHelper dynamoDBReflectorHelper) {
        this.dynamoDBReflectorHelper = dynamoDBReflectorHelper;
    }

    /**
     * Returns every stored key whose hash key equals one of the consumers, and throws
     * PublicKeyNotFoundException when none match; a null consumers list fails with
     * NullPointerException while the filter is built.
     */
    public List<PublicKey> getPublicKeysByConsumers(List<String> consumers) throws DBClientException {
        try {
            List<PublicKey> finalPublicKeys = new ArrayList<PublicKey>();
            Map<String,Condition> scanFilter = getAcceptableClientsFilter(consumers);
            DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
            scanExpression.setScanFilter(scanFilter);
            // A filtered scan still reads the whole table and drops the items that do not match,
            // so its cost grows with table size and not with the number of consumers; the
            // paginated list loads further pages as it is sized or iterated.
            PaginatedScanList<PublicKey> publicKeys = mapper.scan(PublicKey.class, scanExpression);

            if (null == publicKeys || publicKeys.size() == 0) {
                logger.error(REQUESTED_PUBLIC_KEYS_DOES_NOT_EXIST_MSG);
                throw PublicKeyNotFoundException.publicKeysNotFoundError(LOAD_PUBLIC_KEYS_OP, "Requested Public Keys not found [ " + consumers + " ]");
            }

            // Iterating pulls every remaining page, so the returned ArrayList holds the full
            // result and no longer depends on the mapper.
            for (PublicKey publicKey : publicKeys) {
                finalPublicKeys.add(publicKey);
            }

            return finalPublicKeys;

        } catch (AmazonClientException e) {
            logger.error("Error while getting the PublicKey=", e);
            throw new DBClientException("Unable to get PublicKey=", e);
        }
    }

    /**
     * Example: consumers ["a", "b"] give a one-entry map from the hash key name to an IN condition
     * over the string values "a" and "b"; duplicates are passed through unchanged.
     */
    private Map<String, Condition> getAcceptableClientsFilter(List<String> consumers) {
        String hashKeyName = getDynamoDBReflectorHelper().getPrimaryHashKeyName(PublicKey.class);
        Map<String, Condition> scanFilter = new HashMap<String,Condition>();
        Collection<AttributeValue> collection = new ArrayList<AttributeValue>();

        Condition condition = new Condition();
        condition.withComparisonOperator(ComparisonOperator.IN.toString());

        AttributeValue attributeValue = null;
        for(String consumer : consumers) {
            attributeValue = new AttributeValue().withS(consumer);
            collection.add(attributeValue);
        }
        condition.withAttributeValueList(collection);

        scanFilter.put(hashKeyName, condition);

        return scanFilter;
    }
}
