package com.talvitec.alfresco.auth;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.MappedJwtClaimSetConverter;

/**
 * A JITProvisioner that works on the parsed token. The handler has already accepted the token, so
 * it is only parsed here, not verified again.
 */
public abstract class AbstractJwtJITProvisioner implements JITProvisioner {

	@Override
	public void provision(OIDCUserInfo userinfo, String bearerToken) {
		JWT parsed;
		Map<String, Object> claims;
		try {
			parsed = JWTParser.parse(bearerToken);
			// Converted as Spring Security's own decoder does, e.g. "iat" to an Instant.
			claims = MappedJwtClaimSetConverter.withDefaults(Collections.emptyMap()).convert(parsed.getJWTClaimsSet().getClaims());
		} catch (ParseException pe) {
			throw new IllegalArgumentException("The bearer token is not a JWT", pe);
		}

		this.provision(userinfo, Jwt.withTokenValue(bearerToken)
				.headers(headers -> headers.putAll(parsed.getHeader().toJSONObject()))
				.claims(jwtClaims -> jwtClaims.putAll(claims))
				.build());
	}

	public abstract void provision(OIDCUserInfo userinfo, Jwt jwt);

}
