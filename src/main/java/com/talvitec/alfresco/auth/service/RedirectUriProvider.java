package com.talvitec.alfresco.auth.service;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds redirect URIs as the stock authenticators do, but with the scheme, host and port of the
 * repository's public address instead of those of the request, which may have come through a
 * proxy.
 */
@Component
public class RedirectUriProvider {

	@Value("${alfresco.protocol}")
	private String protocol;

	@Value("${alfresco.host}")
	private String host;

	@Value("${alfresco.port}")
	private int port;

	public String buildRedirectUri(String requestURL, String overridePath) {
		UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(requestURL).scheme(this.protocol).host(this.host).port(this.port);
		if (StringUtils.isNotBlank(overridePath))
			builder.replacePath(overridePath);
		return builder.build().toUriString();
	}

}
