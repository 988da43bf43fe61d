/*
 * Names the HTTP header and scheme prefix that carry a bearer token.
 */
package com.talveno.common.auth;

public interface JWTHeaders {

    String JWT_AUTHORIZATION_HEADER = "Authorization";
    String JWT_AUTHORIZATION_HEADER_STARTS_WITH = "Bearer ";
}
