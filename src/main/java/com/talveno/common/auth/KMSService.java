/*
 * Wraps AWS KMS to turn a string into an encrypted, age-limited and hash-checked value for an HTTP
 * header, and to recover it again. createHeaderCipherTextPair joins the plaintext, the current
 * millisecond time and a hash of the two into one digest, encrypts it under a named key alias and
 * Base64-encodes the result. getPlainText reverses these steps, then rejects digests older than
 * the age limit or whose hash no longer matches. Each call builds its own KMS client through
 * getAWSKMSClient and shuts it down before returning, so calls share no client.
 * buildKeyAliasesCache and KeyOwner map configured environment names to key aliases.
 */
package com.talveno.common.auth;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.kms.AWSKMSClient;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.services.kms.model.EncryptResult;
import com.amazonaws.util.Base64;
import com.talveno.common.auth.exception.KMSServiceException;
import com.talveno.common.auth.model.KMSEntry;
import com.talveno.common.auth.model.KMSServiceConfig;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMSService {
	
	private static Logger logger = LoggerFactory.getLogger(KMSService.class);
    
    public static final String MediaShuttleCloud_IdToken = "pRXXQAbv39TALPLUCfjfrEn5uL4";
    public static final String LicenseServer_IdToken = "ND81I28LNSR0kavOKqVbaSBUnla";
    public static final String TransferAPI_IdToken = "VTiQXb6SUbEkIZ0bzrYUAq89aD6";
    public static final String FlightAdmin_IdToken = "kSfKZaLvrIJQFY5OM6cfaMtujXi";
    public static final String MicroServices_AUTH_IdToken = "r8xqqErrCppEBfruTGScVbFEhER";

    /**
     * Age limit for getPlainText; since whole minutes are compared, a digest is rejected only once
     * at least six full minutes have passed.
     */
    public static final int TOO_OLD_IN_MINUTES = 5;
    public static final String COULD_NOT_ENCRYPT_PLAINTEXT = "could not encrypt plaintext";
    public static final String COULD_NOT_DECRYPT_CIPHERTEXT = "could not decrypt ciphertext";
    public static final String COULD_NOT_PARSE_DIGEST = "could not parse digest";
    public static final String DIGEST_TOO_OLD = "digest too old";
    public static final String DIGEST_HASH_MISMATCH = "digest hash does not match ciphertext hash";

    public static final String CREATE_HEADER_CIPHERTEXT_PAIR_OP = "createHeaderCipherTextPair";
    public static final String GET_PLAINTEXT_OP = "getPlainText";

    /**
     * Must match the zero-width space (U+200B) used in DIGEST_PLAINTEXT_FMT, or getPlainText
     * cannot split digests made by createHeaderCipherTextPair.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("\u200B");

    /**
     * Digest layout is plaintext, epoch milliseconds and hash, joined by zero-width spaces; a
     * plaintext that itself contains U+200B splits into more than three parts and fails parsing.
     */
    public static final String DIGEST_PLAINTEXT_FMT = "%1$s" + "\u200B" + "%2$d" + "\u200B" + "%3$s";

    /**
     * Turns a bare alias name into KMS key id form, e.g. "auth" becomes "alias/auth".
     */
    public static final String KMS_ALIAS_URN = "alias/%1$s";

    public static final String KEYALIAS_CONFIG = "key aliases={}";
    public static final String KEYALIAS_CONFIG_ERR = "System error reading key aliases";
    public static final String KEY_ENTRY_FOUND = "Key entry found: environment={}, instance-environment={}, keyAlias={}";


    /**
     * Known key owners, each identified by a tag that is searched for inside an environment name.
     */
    public enum KeyOwner {
        None("none"),
        MediaShuttleCloud("ms-cloud"),
        LicenseServer("license"),
        TransferAPI("transferapi"),
        FlightAdmin("flightadmin"),
        MicroServicesData("microservices-data"),
        MicroServicesAuth("microservices-auth");

        protected String environmentTag;

        KeyOwner(String environmentTag) {
            this.environmentTag = environmentTag;
        }

        public String getEnvironmentTag() {
            return environmentTag;
        }

        /**
         * Returns the first owner in declaration order whose tag occurs anywhere in
         * environmentName, e.g. "prod-license-us" gives LicenseServer; because None is checked
         * first, a name containing "none" also gives None, as does a name with no tag.
         * environmentName must not be null.
         */
        public static KeyOwner getKeyOwner(String environmentName) {
            for (KeyOwner ko : KeyOwner.values()) {
                if (environmentName.contains(ko.environmentTag)) {
                    return ko;
                }
            }
            return KeyOwner.None;
        }
    }

    /**
     * Builds a map from owner tag to key alias; entries matching no owner are skipped, a later
     * entry for the same owner replaces an earlier one, and a null config or alias list yields an
     * empty map.
     */
    public static Map<String, String> buildKeyAliasesCache(KMSServiceConfig kmsServiceConfig) {

        Map<String, String> keyAliases = new HashMap<String, String>();
        if (kmsServiceConfig != null && kmsServiceConfig.getKeyAliases() != null) {
            for (KMSEntry keyEntry : kmsServiceConfig.getKeyAliases()) {
                KeyOwner keyOwner = KeyOwner.getKeyOwner(keyEntry.getEnvironmentName());
                if (!KeyOwner.None.equals(keyOwner)) {
                    keyAliases.put(keyOwner.getEnvironmentTag(), keyEntry.getKeyAlias());
                    logger.trace(KEY_ENTRY_FOUND, keyOwner.getEnvironmentTag(), keyEntry.getEnvironmentName(), keyEntry.getKeyAlias());
                }
            }
        }
        return keyAliases;
    }

    /**
     * Immutable pair of a header name and the Base64 ciphertext to send as that header's value.
     */
    @SuppressWarnings("WeakerAccess")
    public static class HeaderDigestPair extends AbstractMap.SimpleImmutableEntry<String, String> {

        public HeaderDigestPair(String headerName, String cipherText) {
            super(headerName, cipherText);
        }

        public String getHeaderName() {
            return getKey();
        }

        public String getCipherText() {
            return getValue();
        }
    }

    /**
     * AWS service errors and hash algorithm errors are rethrown as KMSServiceException, and a null
     * encrypt result also throws, so a normal return is never null.
     */
    public HeaderDigestPair createHeaderCipherTextPair(String headerName, String plaintext, String awsKeyAlias, String region) {

        HeaderDigestPair headerDigestPair = null;
        AWSKMSClient kmsClient = null;
        try {
            long now = getTimestamp();
            // The timestamp's 8 big-endian bytes feed the hash, so getPlainText must rebuild them
            // from the same long to get an equal hash.
            byte[] timestamp = longToByteArray(now);
            String hash = PasswordHash.createHash(plaintext, timestamp);
            String digestPlaintext = String.format(DIGEST_PLAINTEXT_FMT, plaintext, now, hash);

            kmsClient = getAWSKMSClient(region);

            ByteBuffer byteBuffer = ByteBuffer.wrap(digestPlaintext.getBytes(StandardCharsets.UTF_8));
            EncryptRequest encryptRequest = new EncryptRequest().withKeyId(String.format(KMS_ALIAS_URN, awsKeyAlias)).withPlaintext(byteBuffer);

            EncryptResult encryptResult = kmsClient.encrypt(encryptRequest);
            if (encryptResult != null) {
                ByteBuffer ciphertextBlob = encryptResult.getCiphertextBlob();
                // Base64 makes the binary ciphertext usable as a header value.
                String base64CipherTextBlob = Base64.encodeAsString(ciphertextBlob.array());
                headerDigestPair = new HeaderDigestPair(headerName, base64CipherTextBlob);
            } else {
                throw KMSServiceException.encryptError(CREATE_HEADER_CIPHERTEXT_PAIR_OP, COULD_NOT_ENCRYPT_PLAINTEXT);
            }
        } catch (AmazonServiceException e) {
            throw KMSServiceException.awsServiceException(CREATE_HEADER_CIPHERTEXT_PAIR_OP, e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw KMSServiceException.javaSecurityException(CREATE_HEADER_CIPHERTEXT_PAIR_OP, e.getLocalizedMessage());
        } finally {
            // the client's connection pool stays registered with the SDK until it is shut down
            if (kmsClient != null) {
                kmsClient.shutdown();
            }
        }
        return headerDigestPair;
    }

    /**
     * Creates a new client on every call, which the caller shuts down after use. It is protected so
     * subclasses can supply another client.
     */
    protected AWSKMSClient getAWSKMSClient(String region) {
        return new AWSKMSClient(getCredentials()).withRegion(RegionUtils.getRegion(region));
    }

    /**
     * Credentials come from a fresh provider chain on every client creation; the chain throws if
     * no source supplies them.
     */
    protected AWSCredentials getCredentials() {
        return new TalvenoCredentialsProviderChain().getCredentials();
    }

    public String getPlainText(String base64CipherText, String awsKeyAlias, String region) {

        String plaintext = null;
        AWSKMSClient kmsClient = null;
        try {
            kmsClient = getAWSKMSClient(region);
            // Undoes the Base64 step of createHeaderCipherTextPair before the blob goes to KMS.
            ByteBuffer ciphertextBlob = ByteBuffer.wrap(Base64.decode(base64CipherText));
            DecryptRequest decryptRequest = new DecryptRequest().withCiphertextBlob(ciphertextBlob);

            DecryptResult decryptResult = kmsClient.decrypt(decryptRequest);
            if (decryptResult != null) {
                ByteBuffer recoveredByteBuffer = decryptResult.getPlaintext();
                String digest = byteBufferToString(recoveredByteBuffer, StandardCharsets.UTF_8);

                String[] digestParts = SEPARATOR_PATTERN.split(digest);
                // Exactly three parts are required, plaintext, timestamp and hash; anything else
                // is reported as a parse failure.
                if (digestParts.length == 3) {
                    plaintext = digestParts[0];
                    // A non-numeric middle part throws NumberFormatException, which is not
                    // converted to KMSServiceException.
                    long timestamp = Long.parseLong(digestParts[1]);
                    DateTime previousTimestamp = new DateTime(timestamp);
                    DateTime now = new DateTime(getTimestamp());
                    // minutesBetween truncates to whole minutes, so with a limit of 5 a digest
                    // made 5 min 59 s ago counts as 5 and passes, while one made 6 min ago counts
                    // as 6 and is rejected.
                    boolean tooOld = Minutes.minutesBetween(previousTimestamp, now).isGreaterThan(Minutes.minutes(TOO_OLD_IN_MINUTES));
                    if (tooOld) {
                        throw KMSServiceException.digestTooOld(GET_PLAINTEXT_OP, DIGEST_TOO_OLD);
                    } else {
                        // Recomputes the hash from the recovered plaintext and timestamp; a
                        // mismatch means the three parts no longer belong together.
                        String hash = PasswordHash.createHash(plaintext, longToByteArray(timestamp));
                        if (!hash.equals(digestParts[2])) {
                            throw KMSServiceException.decryptError(GET_PLAINTEXT_OP, DIGEST_HASH_MISMATCH);
                        }
                    }
                } else {
                    throw KMSServiceException.decryptError(GET_PLAINTEXT_OP, COULD_NOT_PARSE_DIGEST);
                }
            } else {
                throw KMSServiceException.decryptError(GET_PLAINTEXT_OP, COULD_NOT_DECRYPT_CIPHERTEXT);
            }
        } catch (AmazonServiceException e) {
            throw KMSServiceException.awsServiceException(GET_PLAINTEXT_OP, e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw KMSServiceException.javaSecurityException(GET_PLAINTEXT_OP, e.getLocalizedMessage());
        } finally {
            // the client's connection pool stays registered with the SDK until it is shut down
            if (kmsClient != null) {
                kmsClient.shutdown();
            }
        }
        return plaintext;
    }

    /**
     * Both methods read the clock through here, so a subclass can override it to control digest
     * ages.
     */
    protected long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Encodes a long as 8 big-endian bytes, e.g. 1 becomes seven zero bytes followed by 0x01.
     */
    static byte[] longToByteArray(long l) {
        return ByteBuffer.allocate(Long.BYTES).putLong(l).array();
    }

    private static String byteBufferToString(ByteBuffer buffer, Charset charset) {
        return charset.decode(buffer).toString();
    }
}
