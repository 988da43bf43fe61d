/*
 * Fetches the private key for an issuer through PrivateKeyRepository and either returns a non-null
 * key or throws. A DBClientException from the repository is logged with the issuer and rethrown as
 * a JwtException built from GET_PUBLIC_KEY_OP and the cause's message. A missing key is logged and
 * rethrown as PrivateKeyNotFoundException carrying the issuer.
 */
package com.talveno.common.auth.helpers;

import com.talveno.common.auth.exception.DBClientException;
import com.talveno.common.auth.exception.JwtException;
import com.talveno.common.auth.exception.PrivateKeyNotFoundException;
import com.talveno.common.auth.model.PrivateKey;
import com.talveno.common.auth.repositories.PrivateKeyRepository;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateKeyHelper {

    static Logger logger = LoggerFactory.getLogger(PrivateKeyHelper.class);

    public static String GET_PUBLIC_KEY_OP = "getPrivateKey";

    protected final PrivateKeyRepository privateKeyRepository;

    private static final String PRIVATE_KEY_NOT_EXIST_MESSAGE = "Expected private key {} does not exist in the database ";
    private static final String LOAD_PRIVATE_KEYS_OP = "getPrivateKeyByIssuer";

    @Inject
    public PrivateKeyHelper (PrivateKeyRepository privateKeyRepository) {
        this.privateKeyRepository = privateKeyRepository;
    }

    public PrivateKey getPrivateKey(String issuer) {
        PrivateKey privateKey = null;
        try {

            privateKey = privateKeyRepository.getPrivateKeyByIssuer(issuer);

        } catch (DBClientException e) {
            logger.error("error while getting the private key for the issuer [" + issuer + "]", e);
            throw JwtException.getIssuerPublicKeyError(GET_PUBLIC_KEY_OP, e.getLocalizedMessage());
        }

        // Checked outside the try so this exception is not caught by the DBClientException
        // handler.
        if (null == privateKey) {
            logger.error(PRIVATE_KEY_NOT_EXIST_MESSAGE, issuer);
            throw PrivateKeyNotFoundException.privateKeyNotFoundError(LOAD_PRIVATE_KEYS_OP, issuer);
        }

        return privateKey;
    }
}
