// Stand-in for the repository's facade to the identity server, which is not run here: it parses an
// unsigned or signed JWT locally and checks no signature.
package org.alfresco.repo.security.authentication.identityservice;

import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.util.Map;

public class IdentityServiceFacade {

    public Map<String, Object> decodeToken(String token) {
        try {
            return JWTParser.parse(token).getJWTClaimsSet().getClaims();
        } catch (ParseException e) {
            throw new TokenDecodingException("The token is not a JWT", e);
        }
    }

    public static class TokenDecodingException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TokenDecodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
