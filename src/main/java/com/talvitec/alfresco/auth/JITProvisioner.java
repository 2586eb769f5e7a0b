package com.talvitec.alfresco.auth;

import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;

/**
 * One step of just-in-time provisioning, run by the JIT provisioning handler for a user whose
 * bearer token it has accepted.
 */
public interface JITProvisioner {

	void provision(OIDCUserInfo userinfo, String bearerToken);

}
