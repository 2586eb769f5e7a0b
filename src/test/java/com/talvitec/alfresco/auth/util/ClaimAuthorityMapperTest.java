/*
 * Checks ClaimAuthorityMapper on its own: how an id is chosen when claim-specific and global rules
 * overlap, how includes and excludes combine, and that uppercasing ignores the JVM's default
 * locale. Each test gets a fresh mapper.
 */
package com.talvitec.alfresco.auth.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ClaimAuthorityMapperTest {

    private final ClaimAuthorityMapper mapper = new ClaimAuthorityMapper();

    @Test
    void claimRulesComeBeforeGlobalOnesAndRegexMappersBeforeReplacements() throws Exception {
        this.mapper.include(Pattern.compile(".*"));
        this.mapper.replaceIdByClaim("roles", Pattern.compile("a-(.*)"), "GROUP_CLAIM_$1");
        this.mapper.replaceIdByClaim(Pattern.compile("(a|b)-(.*)"), "GROUP_GLOBAL_$2");
        this.mapper.replaceId("roles", "GROUP_ROLE_$0");
        this.mapper.replaceId("GROUP_ANY_$0");

        // Traced: a-x hits the claim regex, GROUP_CLAIM_X; b-x misses it and hits the global
        // regex, GROUP_GLOBAL_X; c matches neither regex, so the claim's replacement gives
        // GROUP_ROLE_C, while c under another claim falls to the global GROUP_ANY_C.
        assertEquals("GROUP_CLAIM_X", this.mapper.mapId("roles", "a-x"));
        assertEquals("GROUP_GLOBAL_X", this.mapper.mapId("roles", "b-x"));
        assertEquals("GROUP_ROLE_C", this.mapper.mapId("roles", "c"));
        assertEquals("GROUP_ANY_C", this.mapper.mapId("groups", "c"));
        // With no name rule, the display name is the claim value unchanged.
        assertEquals("c", this.mapper.mapName("groups", "c"));
    }

    @Test
    void excludesWinOverIncludesAndAValueNoIncludeMatchesIsExcluded() {
        this.mapper.include("roles", Pattern.compile("r.*"));
        this.mapper.exclude("roles", Pattern.compile("root"));
        this.mapper.exclude(Pattern.compile("rx"));

        // root passes the include but hits the claim's exclude; rx passes the include but hits the
        // global exclude; reader under groups has no include at all, so it is excluded.
        assertThrows(ClaimAuthorityMapper.ExcludedGroupException.class, () -> this.mapper.mapId("roles", "root"));
        assertThrows(ClaimAuthorityMapper.ExcludedGroupException.class, () -> this.mapper.mapId("roles", "rx"));
        assertThrows(ClaimAuthorityMapper.ExcludedGroupException.class, () -> this.mapper.mapId("groups", "reader"));
    }

    @Test
    void idsDoNotDependOnTheServerLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under tr-TR, String.toUpperCase with the default locale turns i into a dotted capital I,
        // so getting plain GROUP_ADMIN shows ids are uppercased with a fixed locale.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            this.mapper.include(Pattern.compile(".*"));
            assertEquals("GROUP_ADMIN", this.mapper.mapId("groups", "admin"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
