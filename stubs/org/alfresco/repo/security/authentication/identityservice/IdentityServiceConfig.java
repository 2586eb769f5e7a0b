// Stand-in for the repository's class of the same name: the identity-service settings that the
// authenticators read, taken from the repository's properties.
package org.alfresco.repo.security.authentication.identityservice;

import java.util.Properties;

public class IdentityServiceConfig {

    private final Properties properties;

    public IdentityServiceConfig(Properties properties) {
        this.properties = properties;
    }

    public String getAdminConsoleRedirectPath() {
        return this.properties.getProperty("identity-service.admin-console.redirect-path");
    }

    public String getWebScriptsHomeRedirectPath() {
        return this.properties.getProperty("identity-service.webscripts-home.redirect-path");
    }
}
