package com.talveno.common.auth.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.common.auth.TestKeys;
import com.talveno.common.auth.exception.JwtException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONObject;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.BeforeClass;
import org.junit.Test;

public class JwtTest {
    private static final String SECRET = "a-shared-secret-of-at-least-32-bytes";
    private static TestKeys keys;
    private final JwtGenerator generator = new JwtGenerator();
    private final TalvenoJwtValidator validator = new TalvenoJwtValidator("aud", 10, 60);

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new TestKeys();
    }

    @Test
    public void signsWithPrivateKeyInAllThreeForms() throws Exception {
        String plain = generator.generateJwtWithPrivateKey("aud", "issuer", "subject", 5, keys.privatePem);
        assertEquals("subject", validator.validateWithPublicKey(plain, keys.publicPem).getSubject());

        String extra = generator.generateJwtWithPrivateKey("aud", "issuer", "s", 5, keys.privatePem, Collections.singletonMap("role", "admin"));
        assertEquals("admin", validator.validateWithPublicKey(extra, keys.publicPem).getClaimValue("role"));

        JwtClaims claims = new JwtClaims();
        claims.setAudience("aud");
        claims.setExpirationTimeMinutesInTheFuture(1);
        assertEquals(Collections.singletonList("aud"), validator.validateWithPublicKey(generator.generateJwtWithPrivateKey(claims, keys.privatePem), keys.publicPem).getAudience());
    }

    @Test
    public void emptyOrUnparsablePrivateKeyFailsAsJwtException() {
        for (String badKey : Arrays.asList("", "-----BEGIN PRIVATE KEY-----\nbm90IGEga2V5\n-----END PRIVATE KEY-----\n")) {
            try {
                generator.generateJwtWithPrivateKey("aud", "issuer", "subject", 5, badKey);
                fail("signed with " + badKey);
            } catch (JwtException expected) {
                assertTrue(expected.getMessage().startsWith("Operation generateJwt failed"));
            }
        }
    }

    @Test
    public void signsAndChecksWithSharedSecret() throws Exception {
        String token = generator.generateJwtWithSecret("aud", "issuer", "subject", 5, SECRET);
        assertEquals("issuer", validator.validateWithSecret(token, SECRET).getIssuer());
        assertRejected(() -> validator.validateWithSecret(token, SECRET + "-other"));
    }

    @Test
    public void sampleCommandPrintsAnHs256Token() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            JwtGenerator.main(new String[]{SECRET});
        } finally {
            System.setOut(out);
        }
        JwtClaims claims = new TalvenoJwtValidator("me", 5, 0).validateWithSecret(printed.toString().trim(), SECRET);
        assertEquals("zoboomafoo", claims.getSubject());
    }

    @Test
    public void verifiesWithPublicKeyFromBearerHeader() throws Exception {
        String token = generator.generateJwtWithPrivateKey("aud", "issuer", "subject", 5, keys.privatePem);
        String fromHeader = validator.extractJwtFromHeader("Bearer " + token);
        assertEquals("issuer", validator.parse(fromHeader).getIssuer());
        JwtClaims claims = validator.validateWithPublicKey(fromHeader, keys.publicPem);
        validator.verifyIssuedAtDelta(claims);
        assertEquals("subject", claims.getSubject());
    }

    @Test
    public void publicKeyRulesRejectBadTokens() throws Exception {
        // another audience, a lifetime beyond the validator's 10 minutes, HS256 where RS256 is required
        assertRejected(() -> validator.validateWithPublicKey(generator.generateJwtWithPrivateKey("other", "i", "s", 5, keys.privatePem), keys.publicPem));
        assertRejected(() -> validator.validateWithPublicKey(generator.generateJwtWithPrivateKey("aud", "i", "s", 30, keys.privatePem), keys.publicPem));
        assertRejected(() -> validator.validateWithPublicKey(generator.generateJwtWithSecret("aud", "i", "s", 5, SECRET), keys.publicPem));
        // expired 30 seconds ago: inside a 60 second skew, outside a 10 second one
        Map<String, Object> expired = new HashMap<>();
        expired.put("iat", NumericDate.now().getValue() - 300);
        expired.put("exp", NumericDate.now().getValue() - 30);
        String stale = generator.generateJwtWithPrivateKey("aud", "i", "s", 5, keys.privatePem, expired);
        validator.validateWithPublicKey(stale, keys.publicPem);
        assertRejected(() -> new TalvenoJwtValidator("aud", 10, 10).validateWithPublicKey(stale, keys.publicPem));
    }

    @Test(expected = IllegalArgumentException.class)
    public void headerWithoutBearerIsRejected() {
        validator.extractJwtFromHeader("Basic abc.def.ghi");
    }

    @Test
    public void expTooFarAfterIatIsRejected() throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuedAt(NumericDate.fromSeconds(1000));
        claims.setExpirationTime(NumericDate.fromSeconds(1000 + 10 * 60));
        validator.verifyIssuedAtDelta(claims);
        claims.setExpirationTime(NumericDate.fromSeconds(1000 + 10 * 60 + 1));
        assertRejected(() -> validator.verifyIssuedAtDelta(claims));
    }

    @Test
    public void objectIsCheckedAgainstItsClaims() throws Exception {
        ObjectClaim hashed = new ObjectClaim("file", "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", ObjectClaim.ValueTypes.SHA256);
        ObjectClaim plain = new ObjectClaim().applyJsonObject(new JSONObject(new ObjectClaim("name", "report", ObjectClaim.ValueTypes.STRING).toJSON()));
        Map<String, Object> additional = new HashMap<>();
        additional.put("objects", Arrays.asList(new JSONObject(hashed.toJSON()), new JSONObject(plain.toJSON())));
        additional.put("notArray", "text");
        JwtClaims claims = validator.validateWithSecret(generator.generateJwtWithSecret("aud", "i", "s", 5, SECRET, additional), SECRET);

        assertTrue(validator.verifyObjectIsAsClaimed(claims, "objects", new JSONObject("{\"file\":\"hello\",\"name\":\"report\"}")));
        assertFalse(validator.verifyObjectIsAsClaimed(claims, "objects", new JSONObject("{\"file\":\"hullo\",\"name\":\"report\"}")));
        assertFalse(validator.verifyObjectIsAsClaimed(claims, "objects", new JSONObject("{\"file\":\"hello\"}")));
        assertFalse(validator.verifyObjectIsAsClaimed(claims, "notArray", new JSONObject("{}")));
        assertTrue(validator.verifyObjectIsAsClaimed(claims, "absent", null));
    }

    private interface Check {
        void run() throws Exception;
    }

    private static void assertRejected(Check check) throws Exception {
        try {
            check.run();
            fail("accepted");
        } catch (InvalidJwtException expected) {
        }
    }
}
