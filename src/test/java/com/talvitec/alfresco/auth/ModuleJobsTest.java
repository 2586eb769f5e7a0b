/*
 * Drives the module end to end: each test loads settings in properties syntax into a
 * RepositoryHost, which starts the repository services and the module's subsystem. The test then
 * logs in with unsigned tokens built from claim maps and checks groups, zones, display names and
 * locks through the repository's AuthorityService and JobLockService. start must run before any
 * helper, since it sets host and authorities, and stop closes the host after each test. Group
 * checks only look at the primary zone, so other zones count only where a test queries them
 * directly.
 */
package com.talvitec.alfresco.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import example.RepositoryHost;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.alfresco.repo.lock.JobLockService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job of the module, started through the example start as the repository would. */
class ModuleJobsTest {

    /**
     * The zone whose groups the module syncs, joins users to and cleans up; under zone locking it
     * is also the lock's name.
     */
    private static final String PRIMARY = "AUTH.EXT.talvitec";
    /**
     * One claim handler, named groups, reading the groups claim and letting every value through
     * its default mapper; tests append further lines, and a key given again later in the text
     * replaces this value when loaded.
     */
    private static final String GROUPS_HANDLER = "talvitec.auth.handlers=groups\ntalvitec.auth.handlers.groups.claim=groups\n"
            + "talvitec.auth.handlers.groups.defaultMapper.includes=.*\n";

    private RepositoryHost host;
    private AuthorityService authorities;

    private void start(String settings) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(settings));
        this.host = new RepositoryHost(properties);
        this.authorities = this.host.getRepository().getBean(AuthorityService.class);
    }

    @AfterEach
    void stop() {
        this.host.stop();
    }

    private static String token(Map<String, Object> claims) throws Exception {
        // An unsigned JWT with the given claims; the first test keeps one such string to send the
        // identical token twice.
        return new PlainJWT(JWTClaimsSet.parse(claims)).serialize();
    }

    /** Whether another thread is kept from the module's lock of this name. */
    private boolean lockedElsewhere(String name) throws Exception {
        JobLockService locks = this.host.getRepository().getBean(JobLockService.class);
        // supplyAsync runs on a pool thread, so the lock has a different owner than the test
        // thread that logged in. With zero retries and zero wait it tries once, and a held lock
        // throws IllegalStateException at once. The 1 ms time to live makes a lock won here lapse
        // almost at once, so later logins are not blocked. Locks in this JobLockService end with
        // their time to live rather than with the transaction, so a lock taken during login is
        // still seen here.
        return CompletableFuture.supplyAsync(() -> {
            try {
                locks.getTransactionalLock(QName.createQName("http://talvitec.com/alfresco/auth", name), 1, 0, 0);
                return false;
            } catch (IllegalStateException e) {
                return true;
            }
        }).get();
    }

    private Set<String> groupsOf(String user) {
        // A null type takes every kind of authority in the primary zone, so roles such as
        // ROLE_EDITOR count too; the user, also in that zone, is filtered out.
        return this.authorities.getAllAuthoritiesInZone(PRIMARY, null).stream()
                .filter(group -> !group.equals(user) && this.authorities.getContainedAuthorities(null, group, true).contains(user))
                .collect(Collectors.toSet());
    }

    @Test
    void loginProvisionsOncePerTokenUnderTheGlobalLock() throws Exception {
        // Global locking runs the whole login under a lock named by the user, and
        // createMissingAuthorities lets the unknown group dev be made.
        this.start(GROUPS_HANDLER + "talvitec.auth.exclusiveGlobalLocking.enabled=true\ntalvitec.auth.sync.createMissingAuthorities=true");
        String token = token(Map.of("preferred_username", "alice", "groups", List.of("dev")));

        // dev becomes GROUP_DEV: the id is the claim value uppercased with the GROUP_ prefix.
        assertEquals("alice", this.host.login(token).orElseThrow().username());
        assertEquals(Set.of("GROUP_DEV"), this.groupsOf("alice"));
        assertTrue(this.lockedElsewhere("alice"));

        // Taking alice out of the group makes a second run visible: if the same token were
        // provisioned again, she would be put back.
        this.authorities.removeAuthority("GROUP_DEV", "alice");
        this.host.login(token);
        assertEquals(Set.of(), this.groupsOf("alice"), "a processed token is not provisioned again");
        // An extra jti claim gives a different token string, which is provisioned as new and
        // restores the membership.
        this.host.login(token(Map.of("preferred_username", "alice", "groups", List.of("dev"), "jti", "2")));
        assertEquals(Set.of("GROUP_DEV"), this.groupsOf("alice"));

        // A string that does not parse as a JWT yields an empty result, and no exception reaches
        // the caller.
        assertTrue(this.host.login("not-a-token").isEmpty());
    }

    @Test
    void loginPutsTheUserIntoThePrimaryZoneUnderTheZoneLock() throws Exception {
        this.start("talvitec.auth.exclusiveZoneLocking.enabled=true");

        this.host.login(token(Map.of("preferred_username", "bob")));

        // Besides APP.DEFAULT and AUTH.ALF, the user ends up in the primary zone, and the lock
        // held is the one named after that zone.
        assertEquals(Set.of("APP.DEFAULT", "AUTH.ALF", PRIMARY), this.authorities.getAuthorityZones("bob"));
        assertTrue(this.lockedElsewhere(PRIMARY));
    }

    @Test
    void claimSyncJoinsCreatesRezonesRenamesAndLeavesGroupsOfThePrimaryZone() throws Exception {
        // The handlers key appears twice, and Properties.load keeps the later groups,roles. The
        // roles handler maps lead through replacementId to GROUP_ROLE_LEAD, and replacementName
        // names groups such as Team dev, with $0 standing for the whole claim value.
        this.start(GROUPS_HANDLER + "talvitec.auth.otherAuthorityZones=APP.DEFAULT\ntalvitec.auth.sync.createMissingAuthorities=true\n"
                + "talvitec.auth.sync.renameAuthorities=true\ntalvitec.auth.handlers.groups.defaultMapper.replacementName=Team $0\n"
                + "talvitec.auth.handlers=groups,roles\ntalvitec.auth.handlers.roles.claim=roles\n"
                + "talvitec.auth.handlers.roles.defaultMapper.includes=.*\ntalvitec.auth.handlers.roles.defaultMapper.replacementId=GROUP_ROLE_$0");
        // Setup: carol belongs to GROUP_OLD and ROLE_EDITOR in the primary zone and to GROUP_SITE
        // in APP.DEFAULT, while GROUP_DEV exists only in APP.DEFAULT, named dev.
        this.authorities.createAuthority(AuthorityType.USER, "carol", "carol", Set.of("AUTH.ALF"));
        for (String group : List.of("GROUP_OLD", "ROLE_EDITOR", "GROUP_SITE"))
            this.authorities.createAuthority(AuthorityType.getAuthorityType(group), this.authorities.getShortName(group), group,
                    Set.of(group.equals("GROUP_SITE") ? "APP.DEFAULT" : PRIMARY));
        this.authorities.createAuthority(AuthorityType.GROUP, "DEV", "dev", Set.of("APP.DEFAULT"));
        for (String group : List.of("GROUP_OLD", "ROLE_EDITOR", "GROUP_SITE"))
            this.authorities.addAuthority(group, "carol");

        this.host.login(token(Map.of("preferred_username", "carol", "groups", List.of("dev", "new"), "roles", List.of("lead"))));

        // GROUP_OLD, in the primary zone and in neither claim, is the only membership dropped;
        // GROUP_ROLE_LEAD from the roles handler survives the groups handler's sync.
        assertEquals(Set.of("ROLE_EDITOR", "GROUP_DEV", "GROUP_NEW", "GROUP_ROLE_LEAD"), this.groupsOf("carol"), "each claim keeps the others' groups");
        assertTrue(this.authorities.getContainedAuthorities(null, "GROUP_SITE", true).contains("carol"), "other zones are left alone");
        // The existing GROUP_DEV is added to the primary zone, and GROUP_NEW is created in the
        // primary zone plus the otherAuthorityZones.
        assertEquals(Set.of("APP.DEFAULT", PRIMARY), this.authorities.getAuthorityZones("GROUP_DEV"));
        assertEquals(Set.of("APP.DEFAULT", PRIMARY), this.authorities.getAuthorityZones("GROUP_NEW"));
        // renameAuthorities lets the existing group's name change from dev to Team dev.
        assertEquals("Team dev", this.authorities.getAuthorityDisplayName("GROUP_DEV"));
        assertEquals("Team new", this.authorities.getAuthorityDisplayName("GROUP_NEW"));
    }

    @Test
    void claimSyncTakesTheUserLockOnlyWhenTheDryPassFindsChanges() throws Exception {
        // Only user locking is on, under a lock named user|handler, and missing groups are not
        // created.
        this.start(GROUPS_HANDLER + "talvitec.auth.exclusiveUserLocking.enabled=true");

        this.host.login(token(Map.of("preferred_username", "dave", "groups", List.of("missing"))));
        assertFalse(this.authorities.authorityExists("GROUP_MISSING"), "missing groups are not created unless configured");
        // missing maps to a group that does not exist and may not be created, so the dry pass
        // finds nothing to change and the lock is never taken.
        assertFalse(this.lockedElsewhere("dave|groups"));

        this.authorities.createAuthority(AuthorityType.GROUP, "TEAM", "team", Set.of(PRIMARY));
        this.host.login(token(Map.of("preferred_username", "dave", "groups", List.of("team"))));
        assertEquals(Set.of("GROUP_TEAM"), this.groupsOf("dave"));
        // Now that GROUP_TEAM exists, the dry pass sees a join to make, so the lock dave|groups is
        // taken for the change.
        assertTrue(this.lockedElsewhere("dave|groups"));
    }

    @Test
    void claimValuesMapThroughTheGlobalAndHandlerRules() throws Exception {
        // Global rules: include all, exclude values starting with secret, and a mapper written as
        // regex:id:name; ids keep only A-Z, 0-9, _ and -. The roles handler adds its own exclude,
        // a mapper with no name part and a replacementId.
        this.start("talvitec.auth.defaultMapper.includes=.*\ntalvitec.auth.defaultMapper.excludes=secret.*\n"
                + "talvitec.auth.mappers=ops-(.*):GROUP_OPS_$1:Ops $1\ntalvitec.auth.transformer.allowedCharacters=A-Z0-9_-\n"
                + "talvitec.auth.sync.createMissingAuthorities=true\ntalvitec.auth.handlers=roles\ntalvitec.auth.handlers.roles.claim=roles\n"
                + "talvitec.auth.handlers.roles.defaultMapper.excludes=guest\ntalvitec.auth.handlers.roles.mappers=adm-(.*):GROUP_ADMIN_$1\n"
                + "talvitec.auth.handlers.roles.defaultMapper.replacementId=GROUP_R_$0");

        // Traced: adm-x hits the handler mapper, GROUP_ADMIN_X; ops-y hits the global one,
        // GROUP_OPS_Y named Ops y; secret1 falls to the global exclude and guest to the handler's;
        // a.b-c meets no mapper, so replacementId gives GROUP_R_A.B-C, whose dot is not allowed
        // and becomes _.
        this.host.login(token(Map.of("preferred_username", "erin", "roles", List.of("adm-x", "ops-y", "secret1", "guest", "a.b-c"))));

        assertEquals(Set.of("GROUP_ADMIN_X", "GROUP_OPS_Y", "GROUP_R_A_B-C"), this.groupsOf("erin"));
        assertEquals("Ops y", this.authorities.getAuthorityDisplayName("GROUP_OPS_Y"));
    }

    @Test
    void authenticatorsBuildRedirectUrisFromThePublicAddressOnlyWhenOverridden() throws Exception {
        // Sets a public address of https on port 443 and a configured admin console path.
        String settings = "alfresco.protocol=https\nalfresco.host=ecm.example.org\nalfresco.port=443\n"
                + "identity-service.admin-console.redirect-path=/alfresco/s/admin\n";
        this.start(settings + "talvitec.auth.redirectUriOverride.enabled=true");
        // With the override, scheme, host and port come from the public address and the port stays
        // explicit even though 443 is the https default; the admin console also swaps the path for
        // its redirect path, while web scripts home keeps the request's path.
        assertEquals("https://ecm.example.org:443/alfresco/s/admin", this.host.adminConsoleRedirectUri("http://internal:8080/alfresco/s/x"));
        assertEquals("https://ecm.example.org:443/alfresco/s/x", this.host.webScriptsHomeRedirectUri("http://internal:8080/alfresco/s/x"));

        // The first host is stopped here because start replaces the field and the after-each stop
        // only reaches the second one.
        this.host.stop();
        this.start(settings);
        // Without the flag the redirect keeps the request's scheme, host and port.
        assertEquals("http://internal:8080/alfresco/s/admin", this.host.adminConsoleRedirectUri("http://internal:8080/alfresco/s/x"));
        assertEquals("http://internal:8080/alfresco/s/x", this.host.webScriptsHomeRedirectUri("http://internal:8080/alfresco/s/x"));
    }

    @Test
    void eachStartCleansEmptyGroupsOfThePrimaryZoneThenBootstraps() throws Exception {
        // Bootstrap entries are id:name with an optional third part naming the parent; GROUP_B
        // follows its parent GROUP_A, while GROUP_D names a parent that never exists.
        this.start("talvitec.auth.otherAuthorityZones=APP.DEFAULT\n"
                + "talvitec.auth.bootstrap.authorities=GROUP_A:Team A,GROUP_C:Team C,GROUP_B:Team B:GROUP_A,GROUP_D:Orphan:GROUP_NONE");
        // getZones lists the primary zone and the other zone the module stages.
        assertEquals(Set.of(PRIMARY, "APP.DEFAULT"), this.authorities.getZones());
        assertEquals("Team A", this.authorities.getAuthorityDisplayName("GROUP_A"));
        assertEquals("Team C", this.authorities.getAuthorityDisplayName("GROUP_C"));
        assertEquals(Set.of("GROUP_B"), this.authorities.getContainedAuthorities(null, "GROUP_A", true));
        // GROUP_D is still created, in every staged zone, only without a parent.
        assertEquals(Set.of("APP.DEFAULT", PRIMARY), this.authorities.getAuthorityZones("GROUP_D"));

        // Changes between starts: an empty group in the primary zone, an empty one in another
        // zone, and a new name for GROUP_A.
        this.authorities.createAuthority(AuthorityType.GROUP, "STALE", "Stale", Set.of(PRIMARY));
        this.authorities.createAuthority(AuthorityType.GROUP, "ELSEWHERE", "Elsewhere", Set.of("APP.DEFAULT"));
        this.authorities.setAuthorityDisplayName("GROUP_A", "Renamed");
        // restart reopens only the subsystem, so the repository data above survives and both
        // brokers run again.
        this.host.restart();

        // Cleanup only looks at the primary zone: STALE, empty there, goes, while ELSEWHERE stays.
        assertFalse(this.authorities.authorityExists("GROUP_STALE"));
        assertTrue(this.authorities.authorityExists("GROUP_ELSEWHERE"));
        // GROUP_A has a member, so cleanup spares it, and bootstrap skips existing authorities, so
        // the new name holds.
        assertEquals("Renamed", this.authorities.getAuthorityDisplayName("GROUP_A"), "existing authorities are left as they are");
        assertEquals(Set.of("GROUP_B"), this.authorities.getContainedAuthorities(null, "GROUP_A", true));
        // GROUP_C has no members and sits in the primary zone, so cleanup deletes it, and
        // bootstrap, running afterwards, creates it again.
        assertTrue(this.authorities.authorityExists("GROUP_C"));
    }
}
