/*
 * Builds the admin console's redirect URI with RedirectUriProvider when
 * talvitec.auth.redirectUriOverride.enabled is true, and otherwise uses the superclass's own
 * building. afterPropertiesSet only logs that the override is in place.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.service.RedirectUriProvider;

import org.alfresco.repo.security.authentication.identityservice.authentication.admin.IdentityServiceAdminConsoleAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class AdminConsoleAuthenticator extends IdentityServiceAdminConsoleAuthenticator implements InitializingBean {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Value("${talvitec.auth.redirectUriOverride.enabled}")
    private boolean enabled;
    
    @Autowired
    private RedirectUriProvider redirectUriProvider;

    @Override
    public void afterPropertiesSet() throws Exception {
        this.logger.info("Talvitec Auth module overriding OOTB Admin Console Authenticator");
    }

    @Override
    protected String buildRedirectUri(String requestURL, String overridePath) {
        // The flag is injected once when the bean is created, so every call takes the same branch.
        // While it is false, the provider is never consulted, though it is still injected.
        if (this.enabled)
            return this.redirectUriProvider.buildRedirectUri(requestURL, overridePath);
        else
            return super.buildRedirectUri(requestURL, overridePath);
    }

}
