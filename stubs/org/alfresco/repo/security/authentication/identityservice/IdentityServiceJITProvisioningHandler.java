// Stand-in for the repository's class of the same name: decodes a bearer token through the facade,
// takes the username from preferred_username and creates the person when missing.
package org.alfresco.repo.security.authentication.identityservice;

import java.util.Optional;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.transaction.TransactionService;

public class IdentityServiceJITProvisioningHandler {

    private final IdentityServiceFacade identityServiceFacade;
    private final PersonService personService;
    private final TransactionService transactionService;

    /**
     * The config argument is dropped, so the username always comes from the preferred_username
     * claim, while the repository's handler reads the username claim named by this config.
     */
    public IdentityServiceJITProvisioningHandler(IdentityServiceFacade identityServiceFacade, PersonService personService,
            TransactionService transactionService, IdentityServiceConfig identityServiceConfig) {
        this.identityServiceFacade = identityServiceFacade;
        this.personService = personService;
        this.transactionService = transactionService;
    }

    public Optional<OIDCUserInfo> extractUserInfoAndCreateUserIfNeeded(String bearerToken) {
        if (!(this.identityServiceFacade.decodeToken(bearerToken).get("preferred_username") instanceof String username) || username.isBlank())
            return Optional.empty();
        this.transactionService.getRetryingTransactionHelper().doInTransaction(() -> AuthenticationUtil.runAsSystem(() -> {
            if (!this.personService.personExists(username))
                this.personService.createPerson(username);
            return null;
        }), false, false);
        return Optional.of(new OIDCUserInfo(username));
    }
}
