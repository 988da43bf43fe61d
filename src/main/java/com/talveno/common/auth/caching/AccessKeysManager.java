/*
 * Holds public key contents by owner id and one private key string for the whole process, reached
 * through getInstance; the nested holder class creates the instance on first use.
 */
package com.talveno.common.auth.caching;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class AccessKeysManager {
    static class AccessKeysManagerSingleton {
        static AccessKeysManager singleton = new AccessKeysManager();
    }

    public static AccessKeysManager getInstance() {
        return AccessKeysManagerSingleton.singleton;
    }

    private final Map<String, String> publicKeys = new HashMap<>();
    /**
     * Stays null until setPrivateKeyContents is called.
     */
    private String privateKeyContents = null;

    /**
     * Merges into existing keys; a repeated owner id replaces its earlier value.
     */
    public void populateKeys(Map<String, String> keys) throws Exception{
        publicKeys.putAll(keys);
    }

    /**
     * Returns null for an owner id not yet populated.
     */
    public String getPublicKeyContents(String ownerId) {
        return publicKeys.get(ownerId);
    }

    public String getPrivateKeyContents() {
        return privateKeyContents;
    }

    public void setPrivateKeyContents(String contents) {
        privateKeyContents = contents;
    }
}
