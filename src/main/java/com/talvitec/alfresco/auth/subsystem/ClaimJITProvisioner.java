/*
 * Provisions a user from a JWT by syncing group memberships for each claim that the mapper has
 * configured, through ClaimAuthoritySyncService. It first maps every value of every configured
 * claim to an authority ID and collects those IDs. It then syncs claim by claim, passing the
 * collected set so that one claim's removal step keeps groups another claim grants. The zones are
 * fetched from ConfigurationAccessor for each sync call.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.AbstractJwtJITProvisioner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;

@Component
public class ClaimJITProvisioner extends AbstractJwtJITProvisioner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClaimJITProvisioner.class);

    @Autowired
    private ConfigurationAccessor config;

    @Autowired
    private ClaimAuthorityMapperService mapperService;

    @Autowired
    private ClaimAuthoritySyncService syncService;

    /**
     * Each configured claim syncs independently. A claim that is absent or has no values is
     * skipped, leaving the user's memberships for it untouched. A group that any claim's values
     * map to is kept by the syncs of the other claims.
     */
    @Override
    public void provision(OIDCUserInfo userinfo, Jwt jwt) {
        // The set is filled before any sync runs, so the first claim's removals already know what
        // every later claim grants.
        Set<String> grantedAuthorityIds = new HashSet<>();
        for (String claimKey : this.mapperService.getConfiguredClaims()) {
            List<String> claimValues = jwt.getClaimAsStringList(claimKey);
            if (claimValues != null)
                for (String claimValue : claimValues)
                    grantedAuthorityIds.add(this.mapperService.mapToAcsUserGroupId(claimKey, claimValue));
        }

        for (String claimKey : this.mapperService.getConfiguredClaims()) {
            if (!jwt.hasClaim(claimKey)) {
                LOGGER.debug("JWT has no claim '{}' for user '{}'", claimKey, userinfo.username());
                continue;
            }

            LOGGER.debug("Provisioning user '{}' for claim '{}'", userinfo.username(), claimKey);
            List<String> claimValues = jwt.getClaimAsStringList(claimKey);
            if (claimValues == null || claimValues.isEmpty())
                continue;

            this.syncService.sync(this.config.getZones(), userinfo.username(), claimKey, claimValues, grantedAuthorityIds);
        }
    }

}
