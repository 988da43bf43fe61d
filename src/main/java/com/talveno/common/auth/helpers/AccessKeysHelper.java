/*
 * Looks up public keys for a list of consumers through AccessKeysRepository and returns them as a
 * map from owner id to key contents. getExpectedPublicKeys fetches the records, builds the map
 * with constructKeysToCache, then checks the map size against the consumer count with
 * checkExpectedPublicKeysExists. On a mismatch it throws PublicKeyNotFoundException. A
 * DBClientException from the repository is logged and turned into the same exception type. A null
 * or empty consumer list skips the lookup entirely.
 */
package com.talveno.common.auth.helpers;

import com.talveno.common.auth.exception.DBClientException;
import com.talveno.common.auth.exception.PublicKeyNotFoundException;
import com.talveno.common.auth.model.PublicKey;
import com.talveno.common.auth.repositories.AccessKeysRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeysHelper {

	private static final Logger logger = LoggerFactory.getLogger(AccessKeysRepository.class);

    private final AccessKeysRepository accessKeysRepository;

    private static final String EXPECTED_PUBLIC_KEY_NOT_EXIST = "Expected pulic key {} does not exist in the database";
    private static final String EXPECTED_PUBLIC_KEY_NOT_EXIST_MESSAGE = "Expected pulic key does not exist in the database ";
    private static final String LOAD_PUBLIC_KEYS_OP = "getExpectedPublicKeys";

    @Inject
    public AccessKeysHelper(AccessKeysRepository accessKeysRepository) {
        this.accessKeysRepository = accessKeysRepository;
    }

    public Map<String, String> getExpectedPublicKeys(List<String> consumers) {

        Map<String, String> keysToCache = null;
        if (null != consumers && consumers.size() > 0) {
            try {
                List<PublicKey> finalPublicKeys = accessKeysRepository.getPublicKeysByConsumers(consumers);
                keysToCache = constructKeysToCache(finalPublicKeys);

                checkExpectedPublicKeysExists(keysToCache, consumers);
            } catch (DBClientException e) {
                logger.error("Error while getting the PublicKeys", e);
                throw new PublicKeyNotFoundException("Unable to get PublicKeys due to internal server error");
            }
        }
        // Stays null when consumers is null or empty, so callers must handle a null map as well as
        // an exception.
        return keysToCache;
    }

    /**
     * Compares counts rather than names, so duplicate consumers also fail. For example, ["a","a"]
     * with one key for "a" gives 2 against 1 and throws, though no consumer is logged as missing.
     */
    private void checkExpectedPublicKeysExists(Map<String, String> keysToCache, List<String> consumers) throws PublicKeyNotFoundException {
        if (consumers.size() != keysToCache.size()){
            for (String consumer: consumers) {
                if (!keysToCache.containsKey(consumer)) {
                    logger.error(EXPECTED_PUBLIC_KEY_NOT_EXIST, consumer);
                }
            }
            throw PublicKeyNotFoundException.expectedPublicKeyNotFoundError(LOAD_PUBLIC_KEYS_OP, EXPECTED_PUBLIC_KEY_NOT_EXIST_MESSAGE);
        }
    }

    private Map<String, String> constructKeysToCache(List<PublicKey> keys) {

        Map<String, String> publicKeys = new HashMap<>();
        for (PublicKey publicKey : keys) {
            // A repeated owner id overwrites the earlier entry, which shrinks the map and trips
            // the size check.
            publicKeys.put(publicKey.getOwnerId(), publicKey.getKeyContents());

        }
        return publicKeys;
    }

}
