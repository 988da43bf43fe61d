/*
 * Server-side JAX-RS filter that guards only paths matching the third-party API key pattern. It
 * requires both KMS headers, decrypts them, and swaps the request body for the decrypted content
 * of X-TALVENO-H2. A missing or empty header aborts with 401. A KMS failure on either decryption
 * aborts with 400 and the stack trace printed.
 */
package com.talveno.common.auth.filter;

import com.amazonaws.util.StringUtils;
import com.talveno.common.auth.KMSService;
import com.talveno.common.auth.exception.KMSServiceException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

public class DecryptRequestHeadersFilter implements ContainerRequestFilter {

  protected static final String MISSING_AUTHENTICATION_HEADER = "Missing authentication header";

  protected String keyAlias;
  protected String region;
  protected KMSService kmsService  = null;

  public DecryptRequestHeadersFilter(String keyAlias, String region) {
    this.keyAlias = keyAlias;
    this.region = region;
    // Uses the setter so construction and later replacement go through the same path.
    setKmsService(new KMSService());
  }

  @Override
  public void filter(ContainerRequestContext request) {
    // Whole-path regex: any 'v' before "/apiKey/thirdparty". For example,
    // "v1/apiKey/thirdparty/keys" is checked, while "users/list" passes through untouched.
    if (!request.getUriInfo().getPath().matches(".*v.*/apiKey/thirdparty.*")) {
      return;
    }
    String authDigestBlob = request.getHeaderString(KMSHeaderNames.AUTH_HEADER);
    if (StringUtils.isNullOrEmpty(authDigestBlob)) {
      request.abortWith(
          Response.status(Response.Status.UNAUTHORIZED).build());
      return;
    }

    String bodyDigestBlob = request.getHeaderString(KMSHeaderNames.CONTENT_HEADER);
    if (StringUtils.isNullOrEmpty(bodyDigestBlob)) {
      request.abortWith(
          Response.status(Response.Status.UNAUTHORIZED).build());
      return;
    }

    try {
      // The decrypted value is not used. This step only makes a header that KMS cannot decrypt end
      // the request with 400 before the body is touched.
      getKmsService().getPlainText(authDigestBlob, keyAlias, region);
    } catch (KMSServiceException kmsse) {
      kmsse.printStackTrace();
      request.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
      return;
    }

    try {
      String body = getKmsService().getPlainText(bodyDigestBlob, keyAlias, region);
      // The resource then reads the decrypted plaintext as its body instead of the original
      // stream.
      request.setEntityStream(createInputStream(body));

    } catch (KMSServiceException kmsse) {
      kmsse.printStackTrace();
      request.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
    }
  }

  /**
   * Encodes the decrypted text as UTF-8 bytes.
   */
  protected InputStream createInputStream(String input) {
    return IOUtils.toInputStream(input, StandardCharsets.UTF_8);
  }

  protected KMSService getKmsService() {
    return kmsService;
  }

  protected void setKmsService(KMSService kmsService) {
    this.kmsService = kmsService;
  }

}
