/*
 * Turns token claim values into authority IDs and display names using rules kept per claim name,
 * where a null or blank claim name selects the global rules. Every mapping first checks exclusions
 * and inclusions. It then tries claim-specific regex mappers, global regex mappers, the claim's
 * fixed replacement and finally the global replacement, stopping at the first that applies. IDs
 * are then upper-cased and stripped of disallowed characters, while names keep the replacement's
 * output as is. Rules are registered through the include, exclude and replace methods before
 * mapping.
 */
package com.talvitec.alfresco.auth.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimAuthorityMapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClaimAuthorityMapper.class);

	private static final Pattern MATCH_ALL_PATTERN = Pattern.compile(".+");
	
	/**
	 * This is checked against the upper-cased ID, so lower-case letters survive as capitals while
	 * spaces, hyphens and dots become underscores.
	 */
	private Pattern authorityIdDisallowedCharacterPattern = Pattern.compile("[^A-Z0-9_]");
	
	/**
	 * Both maps are keyed by trimmed claim name, and the empty key holds patterns that apply to
	 * every claim.
	 */
	private final MultiValuedMap<String, Pattern> includes = new ArrayListValuedHashMap<String, Pattern>(32);
	private final MultiValuedMap<String, Pattern> excludes = new ArrayListValuedHashMap<String, Pattern>(16);
	
	/**
	 * These keys are only collected and exposed through getClaims; mapping does not consult them.
	 */
	private final Set<String> claimKeys = new HashSet<String>();
	
	/**
	 * There is one fixed replacement per claim key, and registering again for the same key
	 * overwrites it.
	 */
	private final Map<String, String> ids = new HashMap<String, String>();
	// a pair between value pattern and replacement value
	private final MultiValuedMap<String, Pair<Pattern, String>> mapperIds = new ArrayListValuedHashMap<String, Pair<Pattern, String>>(64);
	
	private final Map<String, String> names = new HashMap<String, String>();
	// a pair between value pattern and replacement value
	private final MultiValuedMap<String, Pair<Pattern, String>> mapperNames = new ArrayListValuedHashMap<String, Pair<Pattern, String>>(64);
	
	/**
	 * The argument becomes the body of a character class and replaces the default entirely, so to
	 * keep A-Z, 0-9 and underscore allowed it must list them too.
	 */
	public void allowCharactersInAuthorityId(String allowedCharacters) {
		this.authorityIdDisallowedCharacterPattern = Pattern.compile("[^" + allowedCharacters + "]");
	}
	
	public void include(Pattern claimValue) {
		this.include(null, claimValue);
	}
	
	public void include(String claimName, Pattern claimValue) {
		this.includes.put(this.toKey(claimName), claimValue);
	}
	
	public void exclude(Pattern claimValue) {
		this.exclude(null, claimValue);
	}
	
	public void exclude(String claimName, Pattern claimValue) {
		this.excludes.put(this.toKey(claimName), claimValue);
	}
	
	public void replaceId(String replacementId) {
		this.replaceId(null, replacementId);
	}
	
	public void replaceId(String claimName, String replacementId) {
		this.ids.put(this.toKey(claimName), replacementId);
	}

	public void replaceName(String replacementName) {
		this.replaceName(null, replacementName);
	}
	
	public void replaceName(String claimName, String replacementName) {
		this.names.put(this.toKey(claimName), replacementName);
	}
	
	public void replaceIdByClaim(Pattern claimValue, String replacementId) {
		this.replaceIdByClaim(null, claimValue, replacementId);
	}

	public void replaceIdByClaim(String claimName, Pattern claimValue, String replacementId) {
		this.mapperIds.put(this.toKey(claimName), Pair.of(claimValue, replacementId));
	}
	
	public void replaceNameByClaim(Pattern claimValue, String replacementName) {
		this.replaceNameByClaim(null, claimValue, replacementName);
	}

	public void replaceNameByClaim(String claimName, Pattern claimValue, String replacementName) {
		this.mapperNames.put(this.toKey(claimName), Pair.of(claimValue, replacementName));
	}
	
	public void addClaim(String claimKey) {
		this.claimKeys.add(claimKey);
	}
	
	public Collection<String> getClaims() {
		return Collections.unmodifiableSet(this.claimKeys);
	}

	/**
	 * Without a claim name, only the global rules apply.
	 */
	public String mapId(String value) throws ExcludedGroupException {
		return this.mapId(null, value);
	}
	
	public String mapName(String value) throws ExcludedGroupException {
		return this.mapName(null, value);
	}
	
	public String mapId(String claimName, String value) throws ExcludedGroupException {
		this.checkInclusion(claimName, value);
		String replacement;
		
		LOGGER.trace("Attempting to map '{}' with a bias to claim: {}", value, claimName);
		
		if (claimName != null) {
			// Regex mappers are tried in registration order, and the first whole-value match wins;
			// the replacement can use its groups as $1, $2 and so on.
			for (Pair<Pattern, String> mapper : this.mapperIds.get(this.toKey(claimName))) {
				LOGGER.trace("Testing '{}' against regex: {}", value, mapper.getLeft());
				Matcher matcher = mapper.getLeft().matcher(value);
				if (matcher.matches()) {
					String transformedValue = this.transformId(matcher, mapper.getRight());
					LOGGER.debug("Mapped '{}' => '{}'", value, transformedValue);
					return transformedValue;
				}
			}
		}
		
		// Global regex mappers are consulted even when a claim name was given, once no
		// claim-specific mapper has matched.
		for (Pair<Pattern, String> mapper : this.mapperIds.get(this.toKey(null))) {
			LOGGER.trace("Testing '{}' against regex: {}", value, mapper.getLeft());
			Matcher matcher = mapper.getLeft().matcher(value);
			if (matcher.matches()) {
				String transformedValue = this.transformId(matcher, mapper.getRight());
				LOGGER.debug("Mapped '{}' => '{}'", value, transformedValue);
				return transformedValue;
			}
		}
		
		if (claimName != null) {
			replacement = this.ids.get(this.toKey(claimName));
			if (replacement != null) {
				LOGGER.trace("Using claim '{}' specific ID translation: {}", claimName, value);
				// The pattern '.+' makes $0 the whole value; an empty value, or one containing a
				// line break, fails to match and raises IllegalArgumentException.
				Matcher matcher = MATCH_ALL_PATTERN.matcher(value);
				if (!matcher.matches())
					throw new IllegalArgumentException();
				String transformedValue = this.transformId(matcher, replacement);
				LOGGER.debug("Mapped '{}' => '{}'", value, transformedValue);
				return transformedValue;
			}
		}
		
		LOGGER.trace("Resorting to global ID translation: {}", value);
		replacement = this.ids.get(this.toKey(null));
		// This is the default when nothing is configured. Given an include pattern that admits it,
		// 'Sales Team' becomes 'GROUP_Sales Team', then 'GROUP_SALES TEAM', then
		// 'GROUP_SALES_TEAM'.
		if (replacement == null)
			replacement = "GROUP_$0";
		Matcher matcher = MATCH_ALL_PATTERN.matcher(value);
		if (!matcher.matches())
			throw new IllegalArgumentException();
		String transformedValue = this.transformId(matcher, replacement);
		LOGGER.debug("Mapped '{}' => '{}'", value, transformedValue);
		return transformedValue;
	}
	
	/**
	 * The lookup order matches mapId, but there is no upper-casing or character replacement, and
	 * the default '$0' returns the value unchanged.
	 */
	public String mapName(String claimName, String value) throws ExcludedGroupException {
		this.checkInclusion(claimName, value);
		String replacement;
		
		if (claimName != null) {
			for (Pair<Pattern, String> mapper : this.mapperNames.get(this.toKey(claimName))) {
				Matcher matcher = mapper.getLeft().matcher(value);
				if (matcher.matches()) {
					return this.transformName(matcher, mapper.getRight());
				}
			}
		}
		
		for (Pair<Pattern, String> mapper : this.mapperNames.get(this.toKey(null))) {
			Matcher matcher = mapper.getLeft().matcher(value);
			if (matcher.matches()) {
				return this.transformName(matcher, mapper.getRight());
			}
		}
		
		if (claimName != null) {
			replacement = this.names.get(this.toKey(claimName));
			if (replacement != null) {
				Matcher matcher = MATCH_ALL_PATTERN.matcher(value);
				if (!matcher.matches())
					throw new IllegalArgumentException();
				return this.transformName(matcher, replacement);
			}
		}
		
		replacement = this.names.get(this.toKey(null));
		if (replacement == null)
			replacement = "$0";
		Matcher matcher = MATCH_ALL_PATTERN.matcher(value);
		if (!matcher.matches())
			throw new IllegalArgumentException();
		return this.transformName(matcher, replacement);
	}
	
	/**
	 * Null and blank names both give the empty key, and surrounding spaces are ignored, so '
	 * groups ' and 'groups' share rules.
	 */
	private String toKey(String claimName) {
		return StringUtils.trimToEmpty(claimName);
	}
	
	protected String transformId(Matcher matcher, String replacement) {
		// Unlike a name, an ID's characters are constrained after replacement, so text introduced
		// by the replacement is filtered too.
		String value = matcher.replaceFirst(replacement);
		
		// IDs always come out upper-cased, independent of the server's locale, before disallowed
		// characters are replaced.
		Matcher disallowedCharacterMatcher = this.authorityIdDisallowedCharacterPattern.matcher(value.toUpperCase(Locale.ROOT));
		return disallowedCharacterMatcher.replaceAll("_");
	}
	
	protected String transformName(Matcher matcher, String replacement) {
		return matcher.replaceFirst(replacement);
	}
	
	/**
	 * Exclusions beat inclusions, checked in this order: claim exclude, global exclude, claim
	 * include, global include. A value matching none of them is excluded, so with no include
	 * patterns every value is rejected.
	 */
	private void checkInclusion(String claimName, String value) throws ExcludedGroupException {
		if (claimName != null && this.matchesPattern(this.excludes.get(this.toKey(claimName)), value)) {
			LOGGER.trace("Claim is on the exclude list: {}: {}", claimName, value);
			throw new ExcludedGroupException();
		} else if (this.matchesPattern(this.excludes.get(""), value)) {
			LOGGER.trace("Claim is on the exclude list: {}", value);
			throw new ExcludedGroupException();
		} else if (claimName != null && this.matchesPattern(this.includes.get(this.toKey(claimName)), value)) {
			return;
		} else if (this.matchesPattern(this.includes.get(""), value)) {
			return;
		}
		
		LOGGER.trace("Claim is not on the include lists: {}: {}", claimName, value);
		throw new ExcludedGroupException();
	}
	
	private boolean matchesPattern(Collection<Pattern> patterns, String value) {
		if (patterns != null)
			for (Pattern pattern : patterns) {
				Matcher matcher = pattern.matcher(value);
				// Only a whole-value match counts, so an include of 'sales' does not admit
				// 'sales-eu'.
				if (matcher.matches())
					return true;
			}
		return false;
	}
	
	/**
	 * checkInclusion throws this when a value is filtered out; it carries no message, and as an
	 * inner class each instance belongs to a mapper.
	 */
	public class ExcludedGroupException extends Exception {
		private static final long serialVersionUID = -8235778020265629548L;
	}
	
}
