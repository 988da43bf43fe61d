/*
 * Names of the two custom headers shared by the client filter that writes them and the server
 * filter that reads them: H1 holds the encrypted auth value, H2 the encrypted request body.
 */
package com.talveno.common.auth.filter;

public class KMSHeaderNames {

  public static final String AUTH_HEADER = "X-TALVENO-H1";
  public static final String CONTENT_HEADER = "X-TALVENO-H2";

}
