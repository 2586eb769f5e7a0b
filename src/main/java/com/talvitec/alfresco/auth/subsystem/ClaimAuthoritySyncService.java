/*
 * The public sync can run a dry-run pass first. Only if that pass reports a possible change does
 * it take a per-user, per-claim job lock and run the real pass; with locking off, it goes straight
 * to the real pass. Both passes share one comparison routine. That routine loads the user's group
 * and role memberships in the primary zone, which is the first entry of the zone set, and walks
 * the claim values through ClaimAuthorityMapperService. With dryRun set, the routine returns true
 * at the first change it would make instead of making it. The rezone and rename helpers compare
 * current state first and write only when it differs.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.spring.AbstractTransactionalBean;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.namespace.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Aligns a user's ACS memberships with the values of one JWT claim. It adds memberships, creates
 * or rezones groups as configured, and removes the user from unmatched groups that no other claim
 * grants.
 */
@Component
public class ClaimAuthoritySyncService extends AbstractTransactionalBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClaimAuthoritySyncService.class);

    private static final String LOCK_NAMESPACE = "http://talvitec.com/alfresco/auth";
    private static final Duration LOCK_TTL = Duration.ofSeconds(5);
    private static final Duration LOCK_RETRY_WAIT = Duration.ofMillis(500);
    /**
     * With these settings the lock is requested with a 5 s time-to-live and up to 115 retries 500
     * ms apart. A contending call can therefore wait about 57.5 s (115 × 0.5 s) before acquisition
     * fails.
     */
    private static final int LOCK_MAX_RETRIES = 115;

    @Autowired
    private ClaimAuthorityMapperService mapperService;

    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private JobLockService jobLockService;

    @Value("${talvitec.auth.sync.createMissingAuthorities}")
    private boolean createMissing;
    
    @Value("${talvitec.auth.sync.renameAuthorities}")
    private boolean renameAuthorities;

    @Value("${talvitec.auth.exclusiveUserLocking.enabled}")
    private boolean jobLockingEnabled;

    public void sync(final Set<String> zones, final String username, final String claimKey, final Collection<String> claimValues, final Set<String> grantedAuthorityIds) {
        // With locking disabled, no dry run is made, and syncs for the same user and claim are not
        // serialized against each other.
        if (this.jobLockingEnabled) {
            // Check if we need to change anything and lock only if needed. If not, this will optimize
            // performance by reducing lock contention.
            boolean mayNeedToMakeChanges = this.runAsSystemInTx(new AuthenticationUtil.RunAsWork<Boolean>() {
                @Override
                public Boolean doWork() {
                    // Passing true selects dry-run mode, so the comparison reports whether
                    // anything would change without writing.
                    return ClaimAuthoritySyncService.this.sync(zones, username, claimKey, claimValues, grantedAuthorityIds, true);
                }
            }, true);
    
            // If no changes are necessary, just return from this method.
            if (!mayNeedToMakeChanges)
                return;
    
            // Lock the ACS user and claim before syncing the changes.
            LOGGER.debug("Changes detected for user: {}", username);
            // The lock name combines user and claim, for example "jdoe|groups" in the module
            // namespace, so syncs of different claims for the same user use different locks.
            QName lockName = QName.createQName(LOCK_NAMESPACE, username + '|' + claimKey);
            LOGGER.trace("Acquiring exclusive lock on user: {}", username);
            // State may have moved between the dry run and taking the lock, so the real pass below
            // recomputes everything instead of reusing the dry-run outcome.
            this.jobLockService.getTransactionalLock(lockName, LOCK_TTL.toMillis(), LOCK_RETRY_WAIT.toMillis(), LOCK_MAX_RETRIES);
        }

        this.runAsSystemInTx(new AuthenticationUtil.RunAsWork<Boolean>() {
            @Override
            public Boolean doWork() {
                return ClaimAuthoritySyncService.this.sync(zones, username, claimKey, claimValues, grantedAuthorityIds, false);
            }
        }, false);
    }

    protected boolean sync(Set<String> zones, String username, String claimKey, Collection<String> claimValues, Set<String> grantedAuthorityIds, boolean dryRun) {
        // The primary zone is the set's first element, which relies on the set keeping insertion
        // order as ConfigurationAccessor's does. An empty set throws NoSuchElementException.
        String primaryZone = zones.iterator().next();
        // Only memberships in the primary zone are loaded, so groups outside that zone are never
        // compared and never removed. Groups and roles are gathered into one set.
        Set<String> userAuthorityIds = new HashSet<>(this.authorityService.getContainingAuthoritiesInZone(AuthorityType.GROUP, username, primaryZone, null, 0));
        userAuthorityIds.addAll(this.authorityService.getContainingAuthoritiesInZone(AuthorityType.ROLE, username, primaryZone, null, 0));
        LOGGER.trace("ACS saying user '{}' belongs to the following '{}' zone authorities: {}", username, primaryZone, userAuthorityIds);
        return this.sync(zones, username, claimKey, claimValues, grantedAuthorityIds, dryRun, userAuthorityIds);
    }

    private boolean sync(Set<String> zones, String username, String claimKey, Collection<String> claimValues, Set<String> grantedAuthorityIds, boolean dryRun, Set<String> parentAuthorityIds) {
        boolean changed = false;
        // This holds the user's current authorities that no claim value has matched yet. Whatever
        // remains after the loop is a candidate for removal.
        Set<String> parentAuthorityIdsNotProcessed = new HashSet<>(parentAuthorityIds);
        for (String claimValue : claimValues) {
            // A null result means the mapper excluded the value or produced no ID for it.
            String authorityId = this.mapperService.mapToAcsUserGroupId(claimKey, claimValue);

            try {
                if (authorityId == null) {
                    LOGGER.trace("JWT claim does not map to an ACS authority: {}: {}", username, claimValue);
                } else if (parentAuthorityIds.contains(authorityId)) {
                    LOGGER.trace("JWT and ACS are in agreement on claim: {}: {} => {}", username, claimValue, authorityId);
                    // The rename check runs only on the first match of an ID, because the ID
                    // leaves the not-processed set just below. A second claim value that maps to
                    // the same group skips it.
                    if (renameAuthorities && parentAuthorityIdsNotProcessed.contains(authorityId)) {
                        changed = this.possiblyRenameAuthority(authorityId, claimKey, claimValue, dryRun) || changed;
                        // In a dry run, the first rename that would be needed ends the pass with
                        // true.
                        if (dryRun && changed)
                            return changed;
                    }
                    parentAuthorityIdsNotProcessed.remove(authorityId);
                } else if (this.authorityService.authorityExists(authorityId)) {
                    // Adding a membership is always a change, so a dry run can stop here without
                    // checking zones or names.
                    if (dryRun)
                        return true;
                    
                    String primaryZone = zones.iterator().next();
                    // An existing group is added to the primary zone if it is missing. The next
                    // sync's primary-zone lookup then sees the membership and can remove it once
                    // the claim drops it.
                    changed = this.possiblyRezoneAuthority(authorityId, primaryZone, dryRun) || changed;
                    if (renameAuthorities)
                        changed = this.possiblyRenameAuthority(authorityId, claimKey, claimValue, dryRun) || changed;
    
                    LOGGER.debug("JWT claim maps to ACS authority not in user's ACS authorities; adding as member: {}: {} => {}", username, claimValue, authorityId);
                    this.authorityService.addAuthority(authorityId, username);
                    changed = true;
                } else if (!this.createMissing) {
                    LOGGER.debug("JWT claim maps to non-existent ACS authority; ignoring: {}: {} => {}", username, claimValue, authorityId);
                } else {
                    LOGGER.debug("JWT claim maps to non-existent ACS authority; creating: {}: {} => {}", username, claimValue, authorityId);
                    if (!dryRun) {
                        // The group is created in every configured zone, and only then is the user
                        // added to it.
                        this.createAuthority(authorityId, claimKey, claimValue, zones);
    
                        LOGGER.debug("Adding user as member of ACS authority: {}: {}", authorityId, username);
                        this.authorityService.addAuthority(authorityId, username);
                        changed = true;
                    } else {
                        return true;
                    }
                }
            } catch (DuplicateChildNodeNameException dcnne) {
                // Only this claim value is skipped; the loop continues with the next one.
                LOGGER.warn("The user was already in a sync'd authority that was not in the zone; ignoring: {}: {}: {}",
                        username, authorityId, zones.iterator().next());
            }
        }
        
        // Groups that another claim grants stay. Roles and other non-group authorities are never
        // removed here.
        parentAuthorityIdsNotProcessed.removeAll(grantedAuthorityIds);
        // Example: the user is in GROUP_A, GROUP_B and ROLE_X in the zone, the claim values map
        // only to GROUP_A, and no other claim grants GROUP_B. GROUP_B remains in the set, so the
        // user is removed from it, while ROLE_X falls to the default branch.
        for (String authorityId : parentAuthorityIdsNotProcessed) {
            switch (AuthorityType.getAuthorityType(authorityId)) {
            case GROUP:
                LOGGER.debug("ACS authority not in JWT claims; removing user from authority: {}: {}", username, authorityId);
                // A dry run returns true at the first group the user would leave.
                if (!dryRun)
                    this.authorityService.removeAuthority(authorityId, username);
                else
                    return true;
                break;
            default:
                LOGGER.trace("ACS authority is not a User Group; ignoring: {}: {}", username, authorityId);
                break;
            }
        }
        
        return changed;
    }

    private boolean possiblyRezoneAuthority(String authorityId, String zone, boolean dryRun) {
        // The result is true when the zone was added or would be, and false when the authority is
        // already in that zone.
        if (this.authorityService.getAuthorityZones(authorityId).contains(zone)) {
            return false;
        } else if (dryRun) {
            return true;
        }

        this.authorityService.addAuthorityToZones(authorityId, Collections.singleton(zone));
        LOGGER.info("Added ACS authority to zone: {} => {}", authorityId, zone);
        return true;
    }

    private boolean possiblyRenameAuthority(String authorityId, String claimKey, String claimValue, boolean dryRun) {
        // The wanted display name comes from the mapper's name rules for this claim value. When it
        // equals the current display name, nothing is written.
        String acsUserGroupName = mapperService.mapToAcsUserGroupName(claimKey, claimValue);
        String authorityDisplayName = authorityService.getAuthorityDisplayName(authorityId);
        if (acsUserGroupName.equals(authorityDisplayName)) {
            return false;
        } else if (dryRun) {
            return true;
        }

        authorityService.setAuthorityDisplayName(authorityId, acsUserGroupName);
        LOGGER.info("Renamed ACS authority: {}: {} => {}", authorityId, authorityDisplayName, acsUserGroupName);
        return true;
    }

    private void createAuthority(String authorityId, String claimKey, String claimValue, Set<String> zones) {
        AuthorityType authorityType = AuthorityType.getAuthorityType(authorityId);
        // createAuthority takes the short name and adds the type prefix back. For example,
        // GROUP_sales is passed as "sales" with AuthorityType.GROUP, which recreates the same ID.
        String authorityName = this.authorityService.getShortName(authorityId);
        String acsUserGroupName = this.mapperService.mapToAcsUserGroupName(claimKey, claimValue);

        // The returned full ID overwrites the parameter only so the log line can show it.
        authorityId = authorityService.createAuthority(authorityType, authorityName, acsUserGroupName, zones);
        LOGGER.info("Created ACS authority based on JWT claim: {} => {}", claimValue, authorityId);
    }
}
