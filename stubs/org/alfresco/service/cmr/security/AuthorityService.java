// Stand-in for the repository's AuthorityService: an in-memory store of authorities (users and
// groups) with their display names, zones and direct members.
package org.alfresco.service.cmr.security;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;

public class AuthorityService {

    public interface AuthorityFilter {
        boolean includeAuthority(String authority);
    }

    private static final class Authority {
        private String displayName;
        private final Set<String> zones = new TreeSet<>();
        private final Set<String> members = new TreeSet<>();
    }

    private final Map<String, Authority> authorities = new TreeMap<>();
    private final Set<String> zones = new LinkedHashSet<>();

    /**
     * Returns nothing in this stub, unlike the repository's method, which returns the zone's node
     * reference.
     */
    public synchronized void getOrCreateZone(String zoneName) {
        this.zones.add(zoneName);
    }

    public synchronized Set<String> getZones() {
        return new LinkedHashSet<>(this.zones);
    }

    /**
     * Any type is accepted here, USER included, which is how PersonService creates people; the
     * repository's createAuthority accepts only GROUP and ROLE and throws for other types.
     */
    public synchronized String createAuthority(AuthorityType type, String shortName, String authorityDisplayName, Set<String> authorityZones) {
        String name = type.getPrefixString() + shortName;
        if (this.authorities.containsKey(name))
            throw new DuplicateChildNodeNameException(name);
        Authority authority = new Authority();
        authority.displayName = authorityDisplayName;
        this.authorities.put(name, authority);
        this.addAuthorityToZones(name, authorityZones);
        return name;
    }

    public synchronized void deleteAuthority(String name) {
        this.get(name);
        this.authorities.remove(name);
        this.authorities.values().forEach(authority -> authority.members.remove(name));
    }

    public synchronized boolean authorityExists(String name) {
        return this.authorities.containsKey(name);
    }

    public String getShortName(String name) {
        return name.substring(AuthorityType.getAuthorityType(name).getPrefixString().length());
    }

    public synchronized String getAuthorityDisplayName(String name) {
        return this.get(name).displayName;
    }

    public synchronized void setAuthorityDisplayName(String name, String authorityDisplayName) {
        this.get(name).displayName = authorityDisplayName;
    }

    /** Null for an unknown authority. */
    public synchronized Set<String> getAuthorityZones(String name) {
        Authority authority = this.authorities.get(name);
        return authority == null ? null : new TreeSet<>(authority.zones);
    }

    public synchronized void addAuthorityToZones(String name, Set<String> zoneNames) {
        Authority authority = this.get(name);
        for (String zone : zoneNames)
            if (authority.zones.contains(zone))
                throw new DuplicateChildNodeNameException(zone);
        zoneNames.forEach(this::getOrCreateZone);
        authority.zones.addAll(zoneNames);
    }

    public synchronized void addAuthority(String parentName, String childName) {
        this.get(childName);
        if (!this.get(parentName).members.add(childName))
            throw new DuplicateChildNodeNameException(childName);
    }

    public synchronized void removeAuthority(String parentName, String childName) {
        this.get(parentName).members.remove(childName);
    }

    public synchronized Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate) {
        Set<String> found = new TreeSet<>();
        for (String member : this.get(name).members) {
            if (type == null || AuthorityType.getAuthorityType(member) == type)
                found.add(member);
            if (!immediate)
                found.addAll(this.getContainedAuthorities(type, member, false));
        }
        return found;
    }

    /** The authorities of the type (all types when null) in the zone that directly contain the authority; a size above 0 limits the count. */
    public synchronized Set<String> getContainingAuthoritiesInZone(AuthorityType type, String authority, String zoneName, AuthorityFilter filter, int size) {
        return this.find(type, parent -> parent.zones.contains(zoneName) && parent.members.contains(authority), filter, size);
    }

    public synchronized Set<String> getAllAuthoritiesInZone(String zoneName, AuthorityType type) {
        return this.find(type, authority -> authority.zones.contains(zoneName), null, 0);
    }

    public synchronized Set<String> getAllAuthorities(AuthorityType type) {
        return this.find(type, authority -> true, null, 0);
    }

    private Set<String> find(AuthorityType type, Predicate<Authority> condition, AuthorityFilter filter, int size) {
        return this.authorities.entrySet().stream()
                .filter(entry -> type == null || AuthorityType.getAuthorityType(entry.getKey()) == type)
                .filter(entry -> condition.test(entry.getValue()))
                .filter(entry -> filter == null || filter.includeAuthority(entry.getKey()))
                .map(Map.Entry::getKey)
                .limit(size > 0 ? size : Long.MAX_VALUE)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private Authority get(String name) {
        Authority authority = this.authorities.get(name);
        if (authority == null)
            throw new IllegalArgumentException("No such authority: " + name);
        return authority;
    }
}
