package com.talveno.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.util.Base64;
import com.talveno.common.auth.exception.KMSServiceException;
import com.talveno.common.auth.model.KMSServiceConfig;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class KMSServiceTest {
    static final String ALIAS = "test-key";
    static final String REGION = "local";
    private final KMSService kmsService = new KMSService();

    @Test
    public void wrapsAndReadsBackValues() {
        int connectionPools = IdleConnectionReaper.getRegisteredConnectionManagers().size();
        for (String value : new String[]{"fixed plaintext", "{\"body\":\"é\"}"}) {
            KMSService.HeaderDigestPair pair = kmsService.createHeaderCipherTextPair("X-H", value, ALIAS, REGION);
            assertEquals(value, kmsService.getPlainText(pair.getCipherText(), ALIAS, REGION));
        }
        // each call's client is shut down, so no connection pool stays registered
        assertEquals(connectionPools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }

    @Test
    public void staleDigestIsRejected() {
        KMSService past = new KMSService() {
            @Override
            protected long getTimestamp() {
                return System.currentTimeMillis() - (KMSService.TOO_OLD_IN_MINUTES + 2) * 60_000L;
            }
        };
        String stale = past.createHeaderCipherTextPair("X-H", "value", ALIAS, REGION).getCipherText();
        assertFails(stale, KMSService.DIGEST_TOO_OLD);
    }

    @Test
    public void alteredOrUnparsableDigestsAreRejected() {
        String cipherText = kmsService.createHeaderCipherTextPair("X-H", "value", ALIAS, REGION).getCipherText();
        ByteBuffer digest = kmsService.getAWSKMSClient(REGION).decrypt(new DecryptRequest().withCiphertextBlob(ByteBuffer.wrap(Base64.decode(cipherText)))).getPlaintext();
        String[] parts = new String(digest.array(), StandardCharsets.UTF_8).split("\u200B");
        long timestamp = Long.parseLong(parts[1]);
        // the original hash beside another plaintext, or beside another timestamp
        assertFails(encryptDirectly("other\u200B" + timestamp + "\u200B" + parts[2]), KMSService.DIGEST_HASH_MISMATCH);
        assertFails(encryptDirectly("value\u200B" + (timestamp - 1) + "\u200B" + parts[2]), KMSService.DIGEST_HASH_MISMATCH);
        assertFails(encryptDirectly("value without separators"), KMSService.COULD_NOT_PARSE_DIGEST);
    }

    @Test
    public void kmsErrorsFailAsKmsServiceException() {
        try {
            kmsService.createHeaderCipherTextPair("X-H", "value", "no-such-key", REGION);
            fail("encrypted under an unknown alias");
        } catch (KMSServiceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("AWS Service exception: Alias alias/no-such-key is not found."));
        }
        assertFails(Base64.encodeAsString("not a ciphertext".getBytes()), "InvalidCiphertextException");
    }

    @Test
    public void keyAliasesCacheIsBuiltFromXmlConfig() {
        String xml = "<kmsServiceConfig><regionName>local</regionName>"
                + "<keyAliases><environmentName>prod-license</environmentName><keyAlias>first</keyAlias></keyAliases>"
                + "<keyAliases><environmentName>unknown-env</environmentName><keyAlias>dropped</keyAlias></keyAliases>"
                + "<keyAliases><environmentName>prod-ms-cloud</environmentName><keyAlias>cloud</keyAlias></keyAliases>"
                + "<keyAliases><environmentName>dev-license</environmentName><keyAlias>later</keyAlias></keyAliases>"
                + "</kmsServiceConfig>";
        KMSServiceConfig config = JAXB.unmarshal(new StringReader(xml), KMSServiceConfig.class);
        Map<String, String> expected = new HashMap<>();
        expected.put(KMSService.KeyOwner.LicenseServer.getEnvironmentTag(), "later");
        expected.put("ms-cloud", "cloud");
        assertEquals(expected, KMSService.buildKeyAliasesCache(config));
        assertEquals(KMSService.KeyOwner.None, KMSService.KeyOwner.getKeyOwner("none-license"));
    }

    private String encryptDirectly(String digest) {
        ByteBuffer blob = kmsService.getAWSKMSClient(REGION).encrypt(new EncryptRequest().withKeyId("alias/" + ALIAS)
                .withPlaintext(ByteBuffer.wrap(digest.getBytes(StandardCharsets.UTF_8)))).getCiphertextBlob();
        return Base64.encodeAsString(blob.array());
    }

    private void assertFails(String cipherText, String reason) {
        try {
            kmsService.getPlainText(cipherText, ALIAS, REGION);
            fail("read back");
        } catch (KMSServiceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
        }
    }
}
