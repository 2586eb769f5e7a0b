/*
 * Holds the module's zone and bootstrap-authority settings, read from talvitec.auth properties.
 * After injection, parse builds the ordered zone set with the primary zone first;
 * ClaimAuthoritySyncService relies on that order when it takes the first element as the primary
 * zone. Bootstrap authorities are not parsed up front. Instead, each iterator scans the raw
 * property string anew with find and yields one AuthoritySpecification for each matching entry, so
 * text between matches, including malformed entries, is passed over.
 */
package com.talvitec.alfresco.auth.subsystem;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationAccessor {

    /**
     * Each entry is "id:name" or "id:name:parent". The id and parent allow only letters, digits
     * and underscores; the name allows anything but a colon or a comma, which separates entries.
     * Example: "GROUP_A:Team A:GROUP_P" gives id GROUP_A, name "Team A", parent GROUP_P.
     */
    private static final Pattern INITIAL_AUTHORITY_PATTERN = Pattern.compile("([A-Za-z0-9_]+):([^:,]+)(:([A-Za-z0-9_]+))?");

    @Value("${talvitec.auth.primaryAuthorityZone}")
    private String primaryZone;

    @Value("${talvitec.auth.otherAuthorityZones}")
    private String otherZonesStr;
    private Set<String> zones;

    @Value("${talvitec.auth.bootstrap.authorities}")
    private String initialAuthoritiesStr;

    @PostConstruct
    private void parse() {
        // The primary zone is always included, and blank entries in the other-zones list are
        // dropped. Being a set, duplicates collapse; it keeps the insertion order, so the primary
        // zone comes first.
        this.zones = new LinkedHashSet<>();
        this.zones.add(this.primaryZone);
        // For example, primary "APP.A" with other zones "APP.B, ,APP.A" gives [APP.A, APP.B]. An
        // empty property splits to a single blank entry that is dropped, which leaves only the
        // primary zone.
        for (String zone : this.otherZonesStr.split(",")) {
            zone = StringUtils.trimToNull(zone);
            if (zone != null)
                this.zones.add(zone);
        }
    }

    public Set<String> getZones() {
        // Callers get a read-only view of a set that is built once in parse and not changed
        // afterwards.
        return Collections.unmodifiableSet(this.zones);
    }

    public Iterator<AuthoritySpecification> bootstrapAuthorityIterator() {
        // Each call creates its own Matcher, so separate iterators scan independently from the
        // start of the string.
        Matcher matcher = INITIAL_AUTHORITY_PATTERN.matcher(this.initialAuthoritiesStr);
        return new Iterator<>() {

            private AuthoritySpecification next = null;

            @Override
            public boolean hasNext() {
                // hasNext advances the matcher and caches the match, so repeated hasNext calls do
                // not skip entries. next hands out the cached spec first and advances the matcher
                // only when nothing is cached.
                if (this.next != null) {
                    return true;
                } else if (matcher.find()) {
                    this.next = new AuthoritySpecification(matcher);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public AuthoritySpecification next() {
                if (this.next != null) {
                    AuthoritySpecification spec = this.next;
                    this.next = null;
                    return spec;
                } else if (matcher.find()) {
                    return new AuthoritySpecification(matcher);
                } else {
                    return null;
                }
            }
        };
    }

    public Iterable<AuthoritySpecification> getBootstrapAuthorities() {
        // Each for-each loop gets a fresh iterator and so reads every entry again from the start.
        return new Iterable<AuthoritySpecification>() {
            @Override
            public Iterator<AuthoritySpecification> iterator() {
                return bootstrapAuthorityIterator();
            }
        };
    }

    public class AuthoritySpecification {
        private final String authorityId;
        private final String authorityName;
        private final String parentAuthorityId;

        public AuthoritySpecification(Matcher matcher) {
            // The values are copied out at construction because the shared matcher's groups change
            // on its next find.
            this.authorityId = matcher.group(1);
            this.authorityName = matcher.group(2);
            // Group 4 is null when an entry has no third segment, which leaves the parent null.
            this.parentAuthorityId = matcher.groupCount() > 3 ? matcher.group(4) : null;
        }

        public String getAuthorityId() {
            return this.authorityId;
        }

        public String getAuthorityName() {
            return this.authorityName;
        }

        public String getParentAuthorityId() {
            return this.parentAuthorityId;
        }
    }
}
