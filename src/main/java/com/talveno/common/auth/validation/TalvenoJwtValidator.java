/*
 * Checks JWTs for services that receive them: extractJwtFromHeader pulls the token from a Bearer
 * header. validateWithPublicKey or validateWithSecret then verify signature, audience and expiry
 * through a jose4j consumer built in getJwtConsumer. The returned claims can go on to
 * verifyIssuedAtDelta and verifyObjectIsAsClaimed for further checks. The audience, maximum
 * lifetime and clock skew given to the constructor are shared by every consumer built, while parse
 * decodes claims with no checks at all.
 */
package com.talveno.common.auth.validation;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalvenoJwtValidator {

    /**
     * Used with matches(), so the whole header must be the word Bearer, one space and a token with
     * no whitespace; extra spaces or trailing text fail.
     */
    private static final Pattern AUTHORIZATION_HEADER_PATTERN = Pattern.compile("Bearer [^\\s]+");
    private static final int SECONDS_IN_MINUTES = 60;
    private String audience;
    private int maxExpiryTimeInMinutes;
    private int clockSkewInSeconds;
    private final Logger logger = LoggerFactory.getLogger(TalvenoJwtValidator.class);


    public TalvenoJwtValidator(String audience, int maxExpiryTimeInMinutes, int clockSkewInSeconds)   {
        this.audience = audience;
        this.maxExpiryTimeInMinutes = maxExpiryTimeInMinutes;
        this.clockSkewInSeconds = clockSkewInSeconds;
    }


    /**
     * getPublicKeyFromString returns null when the key cannot be built, and that null is then
     * passed on as the verification key.
     */
    public JwtClaims validateWithPublicKey(String base64Jwt, String publicKey) throws InvalidJwtException {
        PublicKey publicKeyObj = getPublicKeyFromString(publicKey);
        return validateWithPublicKey(base64Jwt, publicKeyObj);
    }

    public JwtClaims validateWithPublicKey(String base64Jwt, PublicKey publicKey) throws InvalidJwtException {
        // Only RS256 is accepted, so a token whose alg header names any other algorithm, HS256
        // included, is rejected.
        JwtConsumer jwtConsumer = getJwtConsumer(publicKey, AlgorithmIdentifiers.RSA_USING_SHA256);

        JwtClaims jwtClaims = jwtConsumer.processToClaims(base64Jwt);
        return jwtClaims;
    }

    public JwtClaims validateWithSecret(String base64Jwt, String secretKey) throws InvalidJwtException {
        JwtConsumer jwtConsumer = getJwtConsumer(getSecretKeyFromString(secretKey), AlgorithmIdentifiers.HMAC_SHA256);
        JwtClaims jwtClaims = jwtConsumer.processToClaims(base64Jwt);
        return jwtClaims;
    }

    public JwtClaims parse(String base64Jwt) throws InvalidJwtException {
        // Takes the second dot-separated segment, the payload, and decodes it without checking
        // signature, expiry or audience; a string with no dot throws
        // ArrayIndexOutOfBoundsException.
        String jwt = new String(Base64.decodeBase64(base64Jwt.split("\\.")[1]));
        JwtClaims jwtClaims = JwtClaims.parse(jwt);
        return jwtClaims;
    }

    public String extractJwtFromHeader(String header) throws IllegalArgumentException {
        if (!verifyHeaderFormat(header)) {
            logger.error("Invalid JWT header... Does not match format \"Authorization: Bearer <jwtToken>\".");
            throw new IllegalArgumentException("Missing or invalid authorization header");
        }

        // The pattern allows exactly one space, so index 1 is the token: "Bearer abc.def.ghi"
        // gives "abc.def.ghi".
        return header.split(" ")[1];
    }

    protected JwtConsumer getJwtConsumer(Key verificationKey, String algorithm) {
        // Requires an exp claim, rejects an exp more than maxExpiryTimeInMinutes ahead of now,
        // allows clockSkewInSeconds of drift, requires the configured audience and accepts any
        // issuer or none; the whitelist limits the alg header to the one algorithm given.
        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setMaxFutureValidityInMinutes(maxExpiryTimeInMinutes)
                .setAllowedClockSkewInSeconds(clockSkewInSeconds)
                .setExpectedAudience(audience)
                .setExpectedIssuer(false, null)
                .setVerificationKey(verificationKey)
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                                algorithm
                        )
                )
                .build();
        return jwtConsumer;
    }

    protected PublicKey getPublicKeyFromString(String publicKeyString) {
        // Removes the BEGIN and END PUBLIC KEY lines, and any newlines left in the body are
        // skipped by the commons-codec decoder; the bytes must be an X.509 SubjectPublicKeyInfo
        // encoding.
        String pemFormattedPublicKeyString = publicKeyString.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");

        byte[] keyBytes = Base64.decodeBase64(pemFormattedPublicKeyString.getBytes());

        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        PublicKey publicKey = null;

        try {
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(spec);
        } catch (Exception e) {
            logger.error("Error in generating public key object from: " + publicKeyString, e);
        }

        return publicKey;
    }

    private SecretKey getSecretKeyFromString(String secret) {
        SecretKey secretKey = new SecretKeySpec(secret.getBytes(),"");
        return secretKey;
    }

    private boolean verifyHeaderFormat(String header) {
        return header != null && AUTHORIZATION_HEADER_PATTERN.matcher(header).matches();
    }

    /**
     * Returns true when the token has no claim, or an empty array, under objectClaimsField.
     * Otherwise each entry's name selects a field of objectToValidate, and that field must match
     * the entry's value. The first mismatch, a null object, a non-array claim or a JSON error
     * returns false.
     */
    public boolean verifyObjectIsAsClaimed(JwtClaims claims, String objectClaimsField, JSONObject objectToValidate) {
        try {
            ArrayList<JSONObject> objectClaims = getClaimsAboutObject(claims, objectClaimsField);
            if (null == objectClaims || objectClaims.isEmpty()) {
                return true;
            }

            if (objectToValidate == null) {
                logger.error("No properties to verify against while having additional claims...Rejecting");
                return false;
            }
            JSONArray claimsToValidate = new JSONArray(objectClaims);

            Iterator<JSONObject> iterator = claimsToValidate.iterator();
            while (iterator.hasNext()) {
                ObjectClaim claim = new ObjectClaim().applyJsonObject(iterator.next());
                // Matching goes through ObjectClaim.matches, so escaped newlines are normalized,
                // and SHA256-typed claims are compared with the hash of the field.
                if (!claim.matches(objectToValidate.getString(claim.getName()))){
                    logger.error(String.format("Value of field '%s' did not match '%s'",claim.getName(),claim.getValue()));
                    return false;
                }
            }
        } catch (JSONException | InvalidJwtException e) {
            logger.error("Error occurred validating object claims: "+ e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Rejects tokens whose expiry time is more than maxExpiryTimeInMinutes after their issuedAt time.
     */
    public void verifyIssuedAtDelta(JwtClaims claims) throws InvalidJwtException {
        try {
            NumericDate issuedAtTime = claims.getIssuedAt();
            // The jose4j consumer does not require iat, so a missing iat is only caught here.
            if (issuedAtTime == null)   {
                throw new InvalidJwtException("No issuedAt time provided",new ArrayList<>(),null);
            }

            NumericDate expiryTime = claims.getExpirationTime();
            if (expiryTime == null) {
                throw new InvalidJwtException("No expiry time provided",new ArrayList<>(),null);
            }

            long issuedAtSeconds = issuedAtTime.getValue();
            long expirySeconds = expiryTime.getValue();

            // Example with maxExpiryTimeInMinutes 60: iat 1000 and exp 4600 pass, because 4600 -
            // 3600 is not above 1000, while exp 4601 is rejected.
            if (expirySeconds - (maxExpiryTimeInMinutes * SECONDS_IN_MINUTES) > issuedAtSeconds)    {
                throw new InvalidJwtException("IssuedAt time ["+ new Date(issuedAtTime.getValueInMillis()) +
                        "] is more than " + maxExpiryTimeInMinutes + " minutes prior to expiry time [" + new Date(expiryTime.getValueInMillis()) +
                        "], rejecting JWT request",new ArrayList<>(),null);
            }

        } catch (MalformedClaimException e) {
            throw new InvalidJwtException("Problem fetching JwtClaims",null,e,null);
        }
    }

    private ArrayList<JSONObject> getClaimsAboutObject(JwtClaims claims, String fieldName) throws InvalidJwtException {
        // Only a value held as an ArrayList passes; a single object, string or number under the
        // field throws, and verifyObjectIsAsClaimed turns that into false.
        Object additionalClaimsFromJwt = claims.getClaimsMap().get(fieldName);
        if (additionalClaimsFromJwt == null) {
            return null; // null indicates no additional claims found
        }
        if (additionalClaimsFromJwt instanceof ArrayList) {
            return (ArrayList) additionalClaimsFromJwt;
        }
        throw new InvalidJwtException("Additional claims must be an array of objects",new ArrayList<>(),null);
    }

}
