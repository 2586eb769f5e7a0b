// Stand-in for the repository's base of the identity-service authenticators: the part of the login
// redirect that builds the redirect URI sent to the identity server.
package org.alfresco.repo.security.authentication.identityservice.authentication;

import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractIdentityServiceAuthenticator {

    private IdentityServiceConfig identityServiceConfig;

    public void setIdentityServiceConfig(IdentityServiceConfig identityServiceConfig) {
        this.identityServiceConfig = identityServiceConfig;
    }

    protected IdentityServiceConfig getIdentityServiceConfig() {
        return this.identityServiceConfig;
    }

    /** The redirect URI that the login redirect sends to the identity server for a request to this URL. */
    public String getRedirectUri(String requestURL) {
        return this.buildRedirectUri(requestURL, this.getRedirectPath());
    }

    protected abstract String getRedirectPath();

    /** The request URL, its path replaced by the override path when that is not blank. */
    protected String buildRedirectUri(String requestURL, String overridePath) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(requestURL);
        if (StringUtils.isNotBlank(overridePath))
            builder.replacePath(overridePath);
        return builder.build().toUriString();
    }
}
