/*
 * When the redirect-override property is true, the injected RedirectUriProvider builds the
 * redirect URI; otherwise the parent's construction is used unchanged.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.service.RedirectUriProvider;

import org.alfresco.repo.security.authentication.identityservice.authentication.webscripts.IdentityServiceWebScriptsHomeAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * This class overrides and extends the
 * {@link
 * org.alfresco.repo.security.authentication.identityservice.authentication.webscripts.IdentityServiceWebScriptsHomeAuthenticator}
 * to optionally override how the redirect URI is built.
 */
public class WebScriptHomeAuthenticator extends IdentityServiceWebScriptsHomeAuthenticator implements InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Value("${talvitec.auth.redirectUriOverride.enabled}")
	private boolean enabled;
	
	/**
	 * This provider is used only when the flag is true, but it is still injected, and therefore
	 * required, when the flag is false.
	 */
	@Autowired
	private RedirectUriProvider redirectUriProvider;

	@Override
	public void afterPropertiesSet() throws Exception {
		this.logger.info("Talvitec Auth module overriding OOTB WebScript Home Authenticator");
	}
	
	@Override
	protected String buildRedirectUri(String requestURL, String overridePath) {
		// The flag is fixed at injection, and both branches receive the same request URL and
		// override path, so the provider must accept the parent's inputs.
		return this.enabled ? this.redirectUriProvider.buildRedirectUri(requestURL, overridePath) : super.buildRedirectUri(requestURL, overridePath);
	}
	
}
