/*
 * Turns talvitec.auth properties into the claim-to-authority rules held by the mapper inside
 * ClaimAuthorityMapperService. After injection, init parses the global comma-delimited settings
 * into lists. At application bootstrap, rebuild swaps in a fresh mapper and build fills it in a
 * fixed order: first the allowed authority-ID characters, then the global default rules and global
 * mappers, both with a null claim key, and finally one rule set per handler. Each handler id names
 * a property group giving its claim and its own default-mapper and mapper settings, read by
 * computed key from the global-properties bean. Calling rebuild again discards the earlier rules,
 * reuses the global lists parsed in init and re-reads the handler properties.
 */
package com.talvitec.alfresco.auth.subsystem;

import jakarta.annotation.PostConstruct;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEvent;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;
import org.springframework.stereotype.Component;

/**
 * 
 * ClaimAuthorityMapperBuilder is the helper class for building
 * the mapping that is used to match claims to ACS authorities (groups):
 * <ul>
 * <li>captures the default include/exclude patterns & replacement configurations</li>
 * <li>configures the ClaimAuthorityMapper through the ClaimAuthorityMapperService</li>
 * <li>configures the characters allowed in authority IDs</li>
 * <li>registers the claims of the configured handlers</li>
 * </ul>
 *
 */
@Component
public class ClaimAuthorityMapperBuilder extends AbstractLifecycleBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClaimAuthorityMapperBuilder.class);

    private static final String PROPERTY_PREFIX = "talvitec.auth.";

    private static final String PROPERTY_TRANSFORM_ALLOWED_CHARS = "transformer.allowedCharacters";

    private static final String PROPERTY_DEFAULT_MAPPER_INCLUDES = "defaultMapper.includes";
    private static final String PROPERTY_DEFAULT_MAPPER_EXCLUDES = "defaultMapper.excludes";
    private static final String PROPERTY_DEFAULT_MAPPER_REPLACEMENT_ID = "defaultMapper.replacementId";
    private static final String PROPERTY_DEFAULT_MAPPER_REPLACEMENT_NAME = "defaultMapper.replacementName";
    
    private static final String PROPERTY_MAPPERS = "mappers";
    
    private static final String PROPERTY_HANDLERS = "handlers";
    
    /**
     * A mapper entry is pattern:id or pattern:id:name, and no segment may contain a colon. Group 1
     * is the regex, group 2 the ID replacement and group 4 the optional name replacement. For
     * example, "sales.*:GROUP_SALES:Sales" gives regex "sales.*", ID "GROUP_SALES" and name
     * "Sales".
     */
    private static final Pattern PROPERTY_MAPPER_PATTERN = Pattern.compile("([^:]+):([^:]+)(:([^:]+))?");

    @Autowired
    @Qualifier("global-properties")
    private Properties props;

    @Autowired
    private ClaimAuthorityMapperService mapperService;

    @Value("${talvitec.auth.defaultMapper.includes}")
    private String globalDefaultMapperIncludesStr;
    /**
     * Filled by init from the string above; build relies on init having run first.
     */
    private List<Pattern> globalDefaultMapperIncludes;
    
    @Value("${talvitec.auth.defaultMapper.excludes}")
    private String globalDefaultMapperExcludesStr;
    private List<Pattern> globalDefaultMapperExcludes;
    
    @Value("${talvitec.auth.defaultMapper.replacementId}")
    private String globalDefaultMapperReplacementId;
    
    @Value("${talvitec.auth.defaultMapper.replacementName}")
    private String globalDefaultMapperReplacementName;
    
    @Value("${talvitec.auth.transformer.allowedCharacters}")
    private String globalTransformerAllowedCharacters;
    
    @Value("${talvitec.auth.mappers}")
    private String globalMappersStr;
    private List<String> globalMappers;
    
    @Value("${talvitec.auth.handlers}")
    private String handlerIdsStr;
    private List<String> handlerIds;

    @PostConstruct
    protected void init() {
        // Only the global settings are parsed here. An invalid regex in the include or exclude
        // lists throws PatternSyntaxException and fails creation of this bean.
        this.globalDefaultMapperIncludes = this.parseCommaDelimitedPatterns(this.globalDefaultMapperIncludesStr);
        this.globalDefaultMapperExcludes = this.parseCommaDelimitedPatterns(this.globalDefaultMapperExcludesStr);
        this.globalMappers = this.parseCommaDelimited(this.globalMappersStr);
        this.handlerIds = this.parseCommaDelimited(this.handlerIdsStr);
    }

    @Override
    protected void onBootstrap(ApplicationEvent event) {
        LOGGER.trace("Bootstrapping: {}", event);
        
        // The rules are first built on the bootstrap event, after init has already parsed the
        // global settings.
        this.rebuild();
    }
    
    @Override
    protected void onShutdown(ApplicationEvent event) {
        LOGGER.trace("Shutting down: {}", event);
    }

    /**
     * The mapper must be replaced before build. Build only adds rules and settings to whatever
     * mapper the service currently holds, so calling build alone would add the whole configuration
     * again to the existing mapper.
     */
    public void rebuild() {
        this.mapperService.rebuild();
        this.build();
    }

    protected void build() {
        // This is applied to the fresh mapper that rebuild created; a value set on the old
        // instance would be lost when it is replaced.
        this.mapperService.setTransformerAllowedCharacters(this.globalTransformerAllowedCharacters);
        // Global rules are registered with a null claim key, while handler rules use the handler's
        // claim name.
        this.buildDefaultMapper(null, this.globalDefaultMapperIncludes, this.globalDefaultMapperExcludes,
                this.globalDefaultMapperReplacementId, this.globalDefaultMapperReplacementName);
        this.buildMappers(null, this.globalMappers);

        this.buildHandlers(this.handlerIds);
    }

    protected void buildDefaultMapperByProperties(String claimName, String propertyPrefix) {
        // Keys are the handler prefix plus a suffix, for example
        // talvitec.auth.handlers.groups.defaultMapper.includes. An absent property comes back as
        // null, which parses to an empty list or is dropped by trimToNull, so a handler without
        // these settings adds no default rules.
        String includesStr = this.props.getProperty(propertyPrefix + PROPERTY_DEFAULT_MAPPER_INCLUDES);
        String excludesStr = this.props.getProperty(propertyPrefix + PROPERTY_DEFAULT_MAPPER_EXCLUDES);
        String replacementId = this.props.getProperty(propertyPrefix + PROPERTY_DEFAULT_MAPPER_REPLACEMENT_ID);
        String replacementName = this.props.getProperty(propertyPrefix + PROPERTY_DEFAULT_MAPPER_REPLACEMENT_NAME);
        this.buildDefaultMapper(claimName, this.parseCommaDelimitedPatterns(includesStr),
                this.parseCommaDelimitedPatterns(excludesStr), replacementId, replacementName);
    }

    protected void buildDefaultMapper(String claimKey, List<Pattern> includePatterns, List<Pattern> excludePatterns, String replacementId, String replacementName) {
        // Includes are registered before excludes, and both before the replacements. Every listed
        // pattern is passed on, duplicates included.
        for (Pattern includePattern : includePatterns) {
            LOGGER.trace("Including claims: {}: {}", claimKey, includePattern);
            this.mapperService.getMapper().include(claimKey, includePattern);
        }

        for (Pattern excludePattern : excludePatterns) {
            LOGGER.trace("Excluding claims: {}: {}", claimKey, excludePattern);
            this.mapperService.getMapper().exclude(claimKey, excludePattern);
        }

        // A blank replacement counts as absent: trimToNull turns "  " into null, and no ID
        // replacement is registered. Otherwise the trimmed value is used.
        replacementId = StringUtils.trimToNull(replacementId);
        if (replacementId != null) {
            LOGGER.trace("Translating values in claim to ACS User Group IDs in the format: {}: {}", claimKey, replacementId);
            this.mapperService.getMapper().replaceId(claimKey, replacementId);
        }

        replacementName = StringUtils.trimToNull(replacementName);
        if (replacementName != null) {
            LOGGER.trace("Translating values in claim to ACS User Group names in the format: {}: {}", claimKey, replacementName);
            this.mapperService.getMapper().replaceName(claimKey, replacementName);
        }
    }

    protected void buildMappersByProperties(String claimName, String propertyPrefix) {
        // An absent mappers property parses to an empty list, so the handler gets no
        // claim-specific mappers.
        String mappersStr = this.props.getProperty(propertyPrefix + PROPERTY_MAPPERS);
        List<String> mappers = this.parseCommaDelimited(mappersStr);
        this.buildMappers(claimName, mappers);
    }
    
    protected void buildMappers(String claimName, List<String> mappers) {
        for (String mapper : mappers) {
            // matches() requires the whole entry to fit the spec. An entry such as "a:b:c:d"
            // fails, is skipped with a warning, and the build continues with the next entry.
            Matcher matcher = PROPERTY_MAPPER_PATTERN.matcher(mapper);
            if (!matcher.matches()) {
                LOGGER.warn("The mapper string does not match the specification (pattern:string or pattern:string:string): {}; skipping mapper ...", mapper);
                continue;
            }

            String patternStr = matcher.group(1).trim();
            // Unlike a malformed entry, an invalid regex is not caught here, so
            // PatternSyntaxException propagates out of build.
            Pattern pattern = Pattern.compile(patternStr);

            LOGGER.debug("Adding mapper(s) for claim: {}: {}: {} regex groups", claimName, pattern, matcher.groupCount());
            // Group 2 is always present after a match, so every accepted entry registers an ID
            // replacement. Only entries with a third segment also register a name replacement.
            this.mapperService.getMapper().replaceIdByClaim(claimName, pattern, matcher.group(2).trim());
            // the optional third segment holds the name replacement
            if (matcher.group(4) != null)
                this.mapperService.getMapper().replaceNameByClaim(claimName, pattern, matcher.group(4).trim());
        }
    }

    protected void buildHandlers(List<String> handlerIds) {
        // This only warns. The global rules are still built, but no claim gets registered.
        if (handlerIds.isEmpty())
            LOGGER.warn("There are no claims defined; without any, this module effectively does nothing");
        
        for (String handlerId : handlerIds) {
            // Example: handler id "groups" reads "talvitec.auth.handlers.groups.claim",
            // "...groups.mappers", "...groups.defaultMapper.includes" and so on.
            String handlerPropertyPrefix = PROPERTY_PREFIX + PROPERTY_HANDLERS + "." + handlerId + ".";
            // The claim name comes from the handler's claim property. The handler id itself serves
            // only to form the property keys.
            String claimKey = this.props.getProperty(handlerPropertyPrefix + "claim");
            
            LOGGER.info("Adding Talvitec OAuth support for claim: {}", claimKey);
            // The claim is registered before its default rules and mappers are added.
            this.mapperService.getMapper().addClaim(claimKey);
            
            this.buildDefaultMapperByProperties(claimKey, handlerPropertyPrefix);
            this.buildMappersByProperties(claimKey, handlerPropertyPrefix);
        }
    }

    /**
     * This method parses property values that are comma-delimited.  It
     * effectively filters out any whitespace or empty values.
     * 
     * @param values    A string, possibly comma-delimited.
     * @return A list of the trimmed values extracted from the string.
     */
    private List<String> parseCommaDelimited(String values) {
        List<String> strs = new LinkedList<String>();
        if (values != null) {
            // A null value gives an empty list. For example, " a, ,b," splits into " a", " " and
            // "b" and yields [a, b].
            for (String value : values.split(",")) {
                value = value.trim();
                if (value.length() > 0)
                    strs.add(value);
            }
        }
        return strs;
    }

    /**
     * This method parses property values that are comma-delimited and
     * should be compiled into regular expression patterns.  It effectively
     * filters out any whitespace or empty patterns.
     * 
     * @param values    A string, possibly comma-delimited.
     * @return A list of patterns extracted from the string.
     */
    private List<Pattern> parseCommaDelimitedPatterns(String values) {
        // The splitting matches parseCommaDelimited, but each kept entry is compiled, so an
        // invalid regex throws PatternSyntaxException to the caller.
        List<Pattern> patterns = new LinkedList<Pattern>();
        if (values != null) {
            for (String value : values.split(",")) {
                value = value.trim();
                if (value.length() > 0)
                    patterns.add(Pattern.compile(value));
            }
        }
        return patterns;
    }
}
