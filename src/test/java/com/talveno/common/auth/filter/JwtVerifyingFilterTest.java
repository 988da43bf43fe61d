package com.talveno.common.auth.filter;

import static org.junit.Assert.assertEquals;

import com.talveno.common.auth.DynamoFixture;
import com.talveno.common.auth.TestKeys;
import com.talveno.common.auth.caching.AccessKeysManager;
import com.talveno.common.auth.helpers.AccessKeysHelper;
import com.talveno.common.auth.helpers.PrivateKeyHelper;
import com.talveno.common.auth.repositories.AccessKeysRepository;
import com.talveno.common.auth.repositories.PrivateKeyRepository;
import com.talveno.common.auth.validation.JwtGenerator;
import com.talveno.common.auth.validation.TalvenoJwtValidator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JwtVerifyingFilterTest {
    private static final String AUDIENCE = "my-service";
    private static Server server;
    private static String privateKeyOfA;
    private static volatile String subjectSeen;

    @BeforeClass
    public static void startService() throws Exception {
        AccessKeysManager.getInstance().populateKeys(
                new AccessKeysHelper(new AccessKeysRepository(DynamoFixture.MAPPER)).getExpectedPublicKeys(Arrays.asList("a", "b")));
        privateKeyOfA = new PrivateKeyHelper(new PrivateKeyRepository(DynamoFixture.MAPPER)).getPrivateKey("a").getKeyContents();

        JwtVerifyingFilter filter = new JwtVerifyingFilter(new TalvenoJwtValidator(AUDIENCE, 10, 60), AccessKeysManager.getInstance()) {
            @Override
            protected void postProcess(HttpServletRequest request, JwtClaims claims) {
                subjectSeen = claims.getClaimValueAsString("sub");
            }
        };
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                if ("breaks downstream".equals(subjectSeen)) {
                    throw new IllegalStateException("the resource failed");
                }
                response.setStatus(200);
            }
        }), "/*");
        server = new Server(0);
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        server.stop();
    }

    @Test
    public void tokenOfARegisteredIssuerIsAdmitted() throws Exception {
        String token = new JwtGenerator().generateJwtWithPrivateKey(AUDIENCE, "a", "the-subject", 5, privateKeyOfA);
        assertEquals(200, get("Bearer " + token));
        assertEquals("the-subject", subjectSeen);
    }

    @Test
    public void downstreamFailureIsNotAnsweredAsForbidden() throws Exception {
        String token = new JwtGenerator().generateJwtWithPrivateKey(AUDIENCE, "a", "breaks downstream", 5, privateKeyOfA);
        assertEquals(500, get("Bearer " + token));
    }

    @Test
    public void badRequestsAreForbidden() throws Exception {
        JwtGenerator generator = new JwtGenerator();
        String otherKey = new TestKeys().privatePem;
        assertEquals(403, get(null));
        assertEquals(403, get("Bearer " + generator.generateJwtWithPrivateKey(AUDIENCE, "c", "s", 5, privateKeyOfA)));
        assertEquals(403, get("Bearer " + generator.generateJwtWithPrivateKey(AUDIENCE, "a", "s", 5, otherKey)));
        String longLived = generator.generateJwtWithPrivateKey(AUDIENCE, "a", "s", 5, privateKeyOfA,
                Collections.singletonMap("iat", NumericDate.now().getValue() - 20 * 60));
        assertEquals(403, get("Bearer " + longLived));
    }

    private static int get(String authorization) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/resource").openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection.getResponseCode();
    }
}
