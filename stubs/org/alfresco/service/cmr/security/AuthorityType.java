// Stand-in for the repository's class of the same name: the kinds of authority, told apart by the id's prefix.
package org.alfresco.service.cmr.security;

import java.util.Arrays;

public enum AuthorityType {
    GROUP("GROUP_"), ROLE("ROLE_"), USER("");

    private final String prefix;

    AuthorityType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefixString() {
        return this.prefix;
    }

    public static AuthorityType getAuthorityType(String authority) {
        // USER's empty prefix matches every id, so it is the fallback.
        return Arrays.stream(values()).filter(type -> authority.startsWith(type.prefix)).findFirst().orElseThrow();
    }
}
