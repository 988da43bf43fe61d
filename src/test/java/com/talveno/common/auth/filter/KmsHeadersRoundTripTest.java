package com.talveno.common.auth.filter;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Collections;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KmsHeadersRoundTripTest {
    private static final String ALIAS = "test-key";
    private static final String REGION = "local";
    private static URI base;
    private static HttpServer server;

    @Path("/")
    public static class EchoResource {
        @POST
        @Path("v1/apiKey/thirdparty")
        public String thirdParty(String body) {
            return body;
        }

        @POST
        @Path("other")
        public String other(String body) {
            return body;
        }
    }

    @BeforeClass
    public static void startServer() {
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:0/"),
                new ResourceConfig(EchoResource.class).register(new DecryptRequestHeadersFilter(ALIAS, REGION)));
        base = URI.create("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void resourceReceivesTheBodyCarriedInEncryptedHeaders() {
        Client json = ClientBuilder.newClient().register(new ClientHeaderRequestFilter(ALIAS, "fixed", REGION, new ObjectMapper()));
        assertEquals("{\"amount\":12}", post(json, "v1/apiKey/thirdparty", Entity.json(Collections.singletonMap("amount", 12))).readEntity(String.class));
        Client plain = ClientBuilder.newClient().register(new ClientHeaderRequestFilter(ALIAS, "fixed", REGION));
        assertEquals("as text", post(plain, "v1/apiKey/thirdparty", Entity.text("as text")).readEntity(String.class));
    }

    @Test
    public void thirdPartyPathNeedsHeadersThatDecrypt() {
        Client client = ClientBuilder.newClient();
        assertEquals(401, post(client, "v1/apiKey/thirdparty", Entity.text("body")).getStatus());
        Response garbled = client.target(base).path("v1/apiKey/thirdparty").request()
                .header(KMSHeaderNames.AUTH_HEADER, "bm90IGEgYmxvYg==").header(KMSHeaderNames.CONTENT_HEADER, "bm90IGEgYmxvYg==")
                .post(Entity.text("body"));
        assertEquals(400, garbled.getStatus());
        assertEquals("untouched", post(client, "other", Entity.text("untouched")).readEntity(String.class));
    }

    private static Response post(Client client, String path, Entity<?> entity) {
        return client.target(base).path(path).request().post(entity);
    }
}
