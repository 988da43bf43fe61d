/*
 * Servlet filter that admits a request only if its Authorization header carries a JWT signed by a
 * known issuer. processJWT first parses the token without verification to read the issuer, then
 * looks up that issuer's public key through AccessKeysManager. Next it verifies the signature with
 * that key and finally checks the issued-at delta. Any exception from these steps, or from the
 * postProcess hook, is logged and answered with 403, and the chain does not run. On success the
 * verified claims are logged and the request continues down the chain.
 */
package com.talveno.common.auth.filter;

import com.talveno.common.auth.caching.AccessKeysManager;
import com.talveno.common.auth.exception.JwtException;
import com.talveno.common.auth.validation.TalvenoJwtValidator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;

public class JwtVerifyingFilter implements Filter {

    protected static final String FILTER_REJECTED_INVALID_JWT = "Filter rejected invalid JWT";

    /**
     * Performs the token-level work: header extraction, parsing, signature validation and the
     * issued-at check.
     */
    private TalvenoJwtValidator jwtValidator;
    /**
     * Supplies public key contents by issuer name. A null result means the issuer is unknown.
     */
    private AccessKeysManager accessKeysManager;

    private static Log logger = LogFactory.getLog(JwtVerifyingFilter.class);

    public JwtVerifyingFilter(TalvenoJwtValidator jwtValidator, AccessKeysManager accessKeysManager) {
        this.jwtValidator = jwtValidator;
        this.accessKeysManager = accessKeysManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        logger.debug("JWTVerifyingFilter:doFilter()");

        // These casts sit outside the try, so a non-HTTP request fails with ClassCastException
        // rather than 403.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String base64JwtHeader = httpRequest.getHeader("Authorization");
        JwtClaims verifiedClaims;
        // chain.doFilter sits outside this try, so exceptions thrown by later filters or the
        // servlet reach the container instead of being answered with 403.
        try {
            verifiedClaims = processJWT(base64JwtHeader);
            logger.info(verifiedClaims);
            postProcess(httpRequest, verifiedClaims);

        } catch (Exception e) {
            logger.error("Unable to verify JWT", e);
            handleException(httpResponse, e);
            return;
        }

        // don't care what comes back, just pass it along ...
        chain.doFilter(request, response);
    }

    /**
     * Returns claims only after the signature check and the issued-at check both pass. Every
     * failure surfaces as JwtException.
     */
    private JwtClaims processJWT(String base64JwtHeader) {

        // A null or empty header is rejected before the validator is called.
        if (base64JwtHeader == null || base64JwtHeader.isEmpty()) {
            throw new JwtException("No Authorization header found, rejecting request.");
        }

        String base64Jwt = jwtValidator.extractJwtFromHeader(base64JwtHeader);

        try {
            // These claims are unverified and are used only to pick the issuer whose key then
            // verifies the same token.
            JwtClaims unverifiedClaims = jwtValidator.parse(base64Jwt);
            String issuer = unverifiedClaims.getIssuer();

            validateIssuer(issuer);
            // Signature validation uses the key of the issuer named in the token itself. An
            // unknown issuer therefore fails in getIssuerPublicKey, not here.
            JwtClaims verifiedClaims = jwtValidator.validateWithPublicKey(base64Jwt, getIssuerPublicKey(issuer));

            // Runs only on claims that already passed signature validation.
            jwtValidator.verifyIssuedAtDelta(verifiedClaims);
            return verifiedClaims;

        } catch (MalformedClaimException | InvalidJwtException e) {
            logger.error("Error validating JWT", e);
            // Parser exceptions are wrapped under a fixed message, so the client sees "Filter
            // rejected invalid JWT" while the detailed cause goes only to the log.
            throw new JwtException(FILTER_REJECTED_INVALID_JWT, e);
        }

    }

    /**
     * Sends 403 with the exception's message as the error text. If sending fails, the IOException
     * is logged and swallowed.
     */
    protected void handleException(HttpServletResponse httpResponse, Exception e) {
        try {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (IOException responseException) {
            logger.error("Unable to send respone for JWT validation error", responseException);
        }
    }

    private void validateIssuer(String issuer) {
        if (issuer == null || issuer.isEmpty()) {
            logger.error("Issuer is not provided, rejecting JWT request");
            throw new JwtException(FILTER_REJECTED_INVALID_JWT);
        }
    }

    /**
     * Returns the key contents for the issuer. A null result from AccessKeysManager becomes a
     * JwtException naming the issuer in the log only.
     */
    private String getIssuerPublicKey(String issuer) {
        String publicKeyContents = accessKeysManager.getPublicKeyContents(issuer);
        if (publicKeyContents == null) {
            logger.error("Issuer [" + issuer + "] is unknown, rejecting JWT request");
            throw new JwtException(FILTER_REJECTED_INVALID_JWT);
        }
        return publicKeyContents;
    }

    @Override
    public void destroy() {

    }

    /**
     * No-op hook that subclasses can override to act on verified claims. Because it runs inside
     * doFilter's try, an exception thrown here also produces 403.
     */
    protected void postProcess(HttpServletRequest httpRequest, JwtClaims claims) {
    }
}
