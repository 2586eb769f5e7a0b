// Stand-in for the repository's Web Script home authenticator: only its redirect URI.
package org.alfresco.repo.security.authentication.identityservice.authentication.webscripts;

import org.alfresco.repo.security.authentication.identityservice.authentication.AbstractIdentityServiceAuthenticator;

public class IdentityServiceWebScriptsHomeAuthenticator extends AbstractIdentityServiceAuthenticator {

    @Override
    protected String getRedirectPath() {
        return this.getIdentityServiceConfig().getWebScriptsHomeRedirectPath();
    }
}
