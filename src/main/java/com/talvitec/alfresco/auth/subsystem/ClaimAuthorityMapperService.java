package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.util.ClaimAuthorityMapper;

import jakarta.annotation.PostConstruct;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * 
 * This class manages a ClaimAuthorityMapper, which maps claim values to
 * Alfresco authority IDs and names; values excluded by the mapper map to
 * null.
 *
 */
@Component
public class ClaimAuthorityMapperService {

    /**
     * Replaced wholesale by rebuild(), so an instance obtained from getMapper() before a rebuild
     * no longer receives configuration.
     */
    private ClaimAuthorityMapper mapper;

    @PostConstruct
    private void init() {
        this.rebuild();
    }

    /**
     * This method replaces the internal ClaimAuthorityMapper with a new,
     * unconfigured instance.
     */
    public void rebuild() {
        this.mapper = new ClaimAuthorityMapper();
    }
    
    public ClaimAuthorityMapper getMapper() {
        return this.mapper;
    }

    public Collection<String> getConfiguredClaims() {
        return this.mapper.getClaims();
    }

    public void setTransformerAllowedCharacters(String patternChars) {
        this.mapper.allowCharactersInAuthorityId(patternChars);
    }

    /**
     * An excluded claim value returns null instead of propagating the exception. Callers treat
     * null as "maps to no authority".
     */
    public String mapToAcsUserGroupId(String claimName, String claimValue) {
        try {
            return this.mapper.mapId(claimName, claimValue);
        } catch (ClaimAuthorityMapper.ExcludedGroupException ege) {
            return null;
        }
    }

    public String mapToAcsUserGroupName(String claimName, String claimValue) {
        try {
            return this.mapper.mapName(claimName, claimValue);
        } catch (ClaimAuthorityMapper.ExcludedGroupException ege) {
            return null;
        }
    }
}
