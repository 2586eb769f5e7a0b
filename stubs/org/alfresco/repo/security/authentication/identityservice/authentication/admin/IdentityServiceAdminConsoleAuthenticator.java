// Stand-in for the repository's Admin Console authenticator: only its redirect URI.
package org.alfresco.repo.security.authentication.identityservice.authentication.admin;

import org.alfresco.repo.security.authentication.identityservice.authentication.AbstractIdentityServiceAuthenticator;

public class IdentityServiceAdminConsoleAuthenticator extends AbstractIdentityServiceAuthenticator {

    @Override
    protected String getRedirectPath() {
        return this.getIdentityServiceConfig().getAdminConsoleRedirectPath();
    }
}
