// Stand-in for the repository's PersonService: a person is a user recorded in the AuthorityService,
// created in the repository's default zones.
package org.alfresco.service.cmr.security;

import java.util.Set;

public class PersonService {

    private static final Set<String> DEFAULT_ZONES = Set.of("AUTH.ALF", "APP.DEFAULT");

    private final AuthorityService authorityService;

    public PersonService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public boolean personExists(String userName) {
        return this.authorityService.authorityExists(userName);
    }

    public void createPerson(String userName) {
        this.authorityService.createAuthority(AuthorityType.USER, userName, userName, DEFAULT_ZONES);
    }
}
