// How a service joins the library's parts: it signs a token with an issuer's private key, checks it
// with the public key registered for that issuer, then wraps a value under KMS and reads it back.
// Runs on the KMS stand-in (region "local"); the README gives the command.

import com.talveno.common.auth.KMSService;
import com.talveno.common.auth.caching.AccessKeysManager;
import com.talveno.common.auth.constants.JwtConstants;
import com.talveno.common.auth.validation.JwtGenerator;
import com.talveno.common.auth.validation.TalvenoJwtValidator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

public class Example {

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String privateKeyPem = pem("PRIVATE KEY", keyPair.getPrivate().getEncoded());
        String publicKeyPem = pem("PUBLIC KEY", keyPair.getPublic().getEncoded());

        String token = new JwtGenerator().generateJwtWithPrivateKey("example-service", "example-issuer", "example-subject", JwtConstants.DEFAULT_EXPIRY, privateKeyPem);
        AccessKeysManager.getInstance().populateKeys(Collections.singletonMap("example-issuer", publicKeyPem));
        TalvenoJwtValidator validator = new TalvenoJwtValidator("example-service", JwtConstants.DEFAULT_EXPIRY, JwtConstants.DEFAULT_MAX_SKEW_IN_SECONDS);
        String issuerKey = AccessKeysManager.getInstance().getPublicKeyContents("example-issuer");
        System.out.println("verified subject: " + validator.validateWithPublicKey(token, issuerKey).getSubject());

        KMSService kmsService = new KMSService();
        String cipherText = kmsService.createHeaderCipherTextPair("X-Example", "hello, KMS", "example-key", "local").getCipherText();
        System.out.println("read back: " + kmsService.getPlainText(cipherText, "example-key", "local"));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
