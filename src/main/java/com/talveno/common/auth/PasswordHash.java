package com.talveno.common.auth;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * PBKDF2 hash of a plaintext under a salt, written as lowercase hex.
 */
public class PasswordHash {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 1000;
    private static final int HASH_BITS = 256;

    public static String createHash(String plaintext, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(plaintext.toCharArray(), salt, ITERATIONS, HASH_BITS);
        byte[] hash = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        return Hex.encodeHexString(hash);
    }
}
