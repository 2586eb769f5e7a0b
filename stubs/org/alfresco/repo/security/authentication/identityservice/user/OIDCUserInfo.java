// Stand-in for the repository's class of the same name: the user that a token names.
package org.alfresco.repo.security.authentication.identityservice.user;

public record OIDCUserInfo(String username) {
}
