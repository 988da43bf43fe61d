/*
 * JAX-RS client filter that encrypts outgoing requests with KMS. Every request gets the fixed
 * plaintext encrypted under keyAlias and region in the X-TALVENO-H1 header. A request with a body
 * also has that body serialized, encrypted into X-TALVENO-H2, and then removed. The server-side
 * counterpart is DecryptRequestHeadersFilter, which reads these two headers.
 */
package com.talveno.common.auth.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talveno.common.auth.KMSService;

import java.io.IOException;
import java.io.StringWriter;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class ClientHeaderRequestFilter implements ClientRequestFilter {

  protected String plaintext;
  protected String keyAlias;
  protected String region;
  protected KMSService kmsService;
  protected ObjectMapper objectMapper;

  public ClientHeaderRequestFilter(String keyAlias, String plaintext, String region) {
    this.plaintext = plaintext;
    this.region = region;
    this.keyAlias = keyAlias;
    // With no ObjectMapper, getEntityAsString falls back to the entity's toString().
    this.objectMapper = null;
    // Each filter creates its own KMSService. setKmsService can replace it afterwards.
    this.kmsService = new KMSService();
  }

  public ClientHeaderRequestFilter(String keyAlias, String plaintext, String region, ObjectMapper objectMapper) {
    this.plaintext = plaintext;
    this.region = region;
    this.keyAlias = keyAlias;
    this.objectMapper = objectMapper;
    this.kmsService = new KMSService();
  }

  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {
    // Add kms header value first
    requestContext.getHeaders().add(KMSHeaderNames.AUTH_HEADER, kmsService.createHeaderCipherTextPair(KMSHeaderNames.AUTH_HEADER, plaintext, keyAlias, region).getCipherText());
    // Without an entity only the auth header is added, so the request goes out with a single
    // encrypted header.
    if (requestContext.hasEntity()) {
      Object entity = requestContext.getEntity();
      String entityString = getEntityAsString(entity);
      requestContext.getHeaders().add(KMSHeaderNames.CONTENT_HEADER, kmsService.createHeaderCipherTextPair(KMSHeaderNames.CONTENT_HEADER, entityString, keyAlias, region).getCipherText());
      // Clearing the entity and its stream means the body travels only as ciphertext in the
      // header, and no plaintext body is sent.
      requestContext.setEntity(null);
      requestContext.setEntityStream(null);
    }
  }

  /**
   * Serializes the entity as JSON text through the ObjectMapper when one is set. Otherwise it uses
   * toString(), which throws NullPointerException on a null entity.
   */
  protected String getEntityAsString(Object entity) throws IOException {
    if (objectMapper != null) {
      StringWriter stringWriter = new StringWriter();
      objectMapper.writeValue(stringWriter, entity);
      String entityString = stringWriter.toString();
      stringWriter.close();
      return entityString;
    } else {
      return entity.toString();
    }
  }

  protected KMSService getKmsService() {
    return kmsService;
  }

  /**
   * Replaces the service used by every later filter call.
   */
  public void setKmsService(KMSService kmsService) {
    this.kmsService = kmsService;
  }

}
