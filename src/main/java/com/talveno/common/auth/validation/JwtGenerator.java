/*
 * Builds and signs JWTs with jose4j, either as RS256 with an RSA private key given as PKCS#8 PEM
 * or base64 text, or as HS256 with a shared secret. The convenience overloads assemble standard
 * claims plus any extra claims in generateClaims and pass them to the JwtClaims overloads. Those
 * overloads turn the key text into a Key and hand claims, key and algorithm to generateJwt for
 * compact serialization. The private-key path first checks the key string for emptiness and
 * converts checked errors into JwtException; the secret path lets JoseException through.
 */
package com.talveno.common.auth.validation;

import com.talveno.common.auth.constants.JwtConstants;
import com.talveno.common.auth.exception.JwtException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtGenerator {

    private final static Logger logger = LoggerFactory.getLogger(JwtGenerator.class);

    private static String GENERATE_TOKEN_OP = "generateJwt";

    public String generateJwtWithPrivateKey(String audience, String issuer, String subject, int expiryTimeInMinutes, String privateKeyString) {
        return generateJwtWithPrivateKey(audience, issuer, subject, expiryTimeInMinutes, privateKeyString, new HashMap<>());
    }

    /**
     * Only this overload checks the key string for null or empty and wraps key-parsing, claim and
     * signing errors into a JwtException; the JwtClaims overload below does neither.
     */
    public String generateJwtWithPrivateKey(String audience, String issuer, String subject, int expiryTimeInMinutes, String privateKeyString, Map<String, Object> additionalClaims) {
        validatePrivateKeyFormat(privateKeyString);

        JwtClaims claims = generateClaims(audience, issuer, subject, expiryTimeInMinutes, additionalClaims);

        try {
            return generateJwtWithPrivateKey(claims, privateKeyString);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | MalformedClaimException | JoseException e) {
            logger.error("error while generating the token for the issuer [" + issuer + "]", e);
            throw JwtException.generateTokenError(GENERATE_TOKEN_OP, e.getLocalizedMessage());
        }
    }

    public String generateJwtWithPrivateKey(JwtClaims claims, String privateKeyString) throws JoseException, InvalidKeySpecException, NoSuchAlgorithmException, MalformedClaimException {
        // Strips the BEGIN and END PRIVATE KEY lines; any newlines left in the body are skipped by
        // the commons-codec base64 decoder. Headers such as BEGIN RSA PRIVATE KEY are not
        // stripped, and PKCS8EncodedKeySpec needs PKCS#8 bytes.
        String pemFormattedPrivateKeyString = privateKeyString.replaceAll("(-+BEGIN PRIVATE KEY-+|-+END PRIVATE KEY-+\\r?\\n?)", "");
        byte[] keyBytes = Base64.decodeBase64(pemFormattedPrivateKeyString.getBytes());
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            logger.error("Could not create privateKey java object from string", e);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            logger.error("Could not create privateKey java object from string", e);
            throw e;
        }
        logger.trace("Private key Java Object generation was successful");

        // The token carries alg RS256 in its header, which is the one algorithm
        // TalvenoJwtValidator.validateWithPublicKey accepts.
        return generateJwt(claims, privateKey, AlgorithmIdentifiers.RSA_USING_SHA256);
    }

    public String generateJwtWithSecret(String audience, String issuer, String subject, int expiryTimeInMinutes, String secret) throws JoseException {
        return generateJwtWithSecret(audience, issuer, subject, expiryTimeInMinutes, secret, new HashMap<>());
    }

    public String generateJwtWithSecret(String audience, String issuer, String subject, int expiryTimeInMinutes, String secret, Map<String, Object> additionalClaims) throws JoseException {
        JwtClaims claims = generateClaims(audience, issuer, subject, expiryTimeInMinutes, additionalClaims);
        return generateJwtWithSecret(claims, secret);
    }

    public String generateJwtWithSecret(JwtClaims claims, String secret) throws JoseException {
        // String.getBytes uses the platform default charset, so a non-ASCII secret only verifies
        // where TalvenoJwtValidator turns it into bytes with the same charset.
        SecretKey secretKey = new SecretKeySpec(secret.getBytes(), "");
        return generateJwt(claims, secretKey, AlgorithmIdentifiers.HMAC_SHA256);
    }

    private String generateJwt(JwtClaims claims, Key signingKey, String algorithm) throws JoseException {
        JsonWebSignature signature = new JsonWebSignature();
        signature.setKey(signingKey);
        signature.setPayload(claims.toJson());
        signature.setAlgorithmHeaderValue(algorithm);

        String signedToken = null;
        try {
            // Signing happens here and produces the dot-separated header.payload.signature form,
            // so a key that does not suit the algorithm surfaces as this JoseException.
            signedToken = signature.getCompactSerialization();
        } catch (JoseException e) {
            logger.error("Could not generate the JWT", e);
            throw e;
        }

        return signedToken;
    }

    private void validatePrivateKeyFormat(String privateKeyString)  {
        if (StringUtils.isEmpty(privateKeyString))  {
            throw JwtException.invalidPrivateKeyError(GENERATE_TOKEN_OP, "Private Key is null or empty");
        }
    }

    private JwtClaims generateClaims(String audience, String issuer, String subject, int expiryTimeInMinutes, Map<String, Object> additionalClaims) {
        JwtClaims claims = new JwtClaims();
        claims.setAudience(audience);
        claims.setIssuer(issuer);
        claims.setSubject(subject);
        claims.setIssuedAtToNow();
        // Example: expiryTimeInMinutes 30 with an issue time at second 1000 gives an exp of about
        // 2800, since both values are taken from the current clock.
        claims.setExpirationTimeMinutesInTheFuture(expiryTimeInMinutes);

        // Extra claims are set after the standard ones, so a key such as aud or exp in
        // additionalClaims replaces the value set above; a null map throws NullPointerException,
        // and the shorter overloads pass an empty HashMap.
        for (Map.Entry<String, Object> entry : additionalClaims.entrySet()) {
            claims.setClaim(entry.getKey(), entry.getValue());
        }

        return claims;
    }

    /**
     * Prints an HS256 token with fixed audience, issuer and subject and the default expiry, signed
     * with the first command-line argument, or with the built-in default string when no argument
     * is given.
     */
    public static void main(String[] args) throws JoseException {
        JwtGenerator generator = new JwtGenerator();
        System.out.println(generator.generateJwtWithSecret("me", "you","zoboomafoo",JwtConstants.DEFAULT_EXPIRY,args.length > 0 ? args[0] : "<SECRET>"));
    }

}
