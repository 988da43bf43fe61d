// KMS stand-in: a small working replacement of AWS KMS for the tests and the example, since no KMS
// can be had here. It is not AWS. It serves the two calls the library makes, Encrypt and Decrypt,
// as AWS JSON 1.1 over HTTPS on localhost, with a random AES-256 key for each alias named at start
// and AES-GCM; a ciphertext blob carries the alias and the IV, so Decrypt needs no key id.
// Usage (JDK only): java stubs/kms/KmsStandIn.java PORT KEYSTORE.p12 PASSWORD ALIAS...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sets up a fresh AES-256 key per alias named on the command line, then answers each request on
 * one HTTPS handler; the blob holds a one-byte alias length, the alias, a 12-byte IV and the GCM
 * output with its 128-bit tag.
 */
public class KmsStandIn {

    private static final Map<String, SecretKey> KEYS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_BYTES = 12;

    static class KmsError extends Exception {
        final String type;

        KmsError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    public static void main(String[] args) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        for (int i = 3; i < args.length; i++) {
            KEYS.put(args[i], generator.generateKey());
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", KmsStandIn::handle);
        server.start();
        System.out.println("KMS stand-in on port " + args[0] + " with aliases " + KEYS.keySet());
    }

    /**
     * Unlike AWS KMS, no request signature or credentials are checked, so the X-Amz-Target header
     * alone picks the call.
     */
    static void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        int status = 200;
        String answer;
        try {
            if (target.equals("TrentService.Encrypt")) {
                answer = encrypt(request);
            } else if (target.equals("TrentService.Decrypt")) {
                answer = decrypt(request);
            } else {
                throw new KmsError("UnsupportedOperationException", "The stand-in does not serve " + target);
            }
        } catch (KmsError e) {
            status = 400;
            answer = "{\"__type\":\"" + e.type + "\",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Unlike AWS KMS, a key is found only by alias name, with or without the alias/ prefix, not by
     * key ID or ARN; EncryptionContext is not bound to the ciphertext, the 4096-byte plaintext
     * limit is not enforced, and KeyId comes back as the alias rather than the key ARN.
     */
    static String encrypt(String request) throws KmsError {
        String keyId = field(request, "KeyId");
        String alias = keyId.replaceFirst("^alias/", "");
        SecretKey key = KEYS.get(alias);
        if (key == null) {
            throw new KmsError("NotFoundException", "Alias " + keyId + " is not found.");
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        byte[] aliasBytes = alias.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(field(request, "Plaintext")));
            ByteBuffer blob = ByteBuffer.allocate(1 + aliasBytes.length + IV_BYTES + sealed.length);
            blob.put((byte) aliasBytes.length).put(aliasBytes).put(iv).put(sealed);
            return "{\"CiphertextBlob\":\"" + Base64.getEncoder().encodeToString(blob.array()) + "\",\"KeyId\":\"alias/" + alias + "\"}";
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KmsError("ValidationException", "Plaintext could not be encrypted.");
        }
    }

    static String decrypt(String request) throws KmsError {
        try {
            ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(field(request, "CiphertextBlob")));
            byte[] aliasBytes = new byte[blob.get() & 0xff];
            blob.get(aliasBytes);
            byte[] iv = new byte[IV_BYTES];
            blob.get(iv);
            byte[] sealed = new byte[blob.remaining()];
            blob.get(sealed);
            String alias = new String(aliasBytes, StandardCharsets.UTF_8);
            byte[] plaintext = cipher(Cipher.DECRYPT_MODE, KEYS.get(alias), iv).doFinal(sealed);
            return "{\"Plaintext\":\"" + Base64.getEncoder().encodeToString(plaintext) + "\",\"KeyId\":\"alias/" + alias + "\"}";
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KmsError("InvalidCiphertextException", "The ciphertext could not be decrypted.");
        }
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** The string value of one top-level field of the request's JSON object. */
    private static String field(String json, String name) throws KmsError {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new KmsError("ValidationException", "The request has no " + name + ".");
        }
        return matcher.group(1);
    }
}
