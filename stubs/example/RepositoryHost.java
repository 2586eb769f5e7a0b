// The example start: does the repository's part for this module, with the stand-ins in stubs/ as
// the repository's services. Not part of the module's jar.
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.alfresco.repo.cache.CacheFactory;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceFacade;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceJITProvisioningHandler;
import org.alfresco.repo.security.authentication.identityservice.authentication.AbstractIdentityServiceAuthenticator;
import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class RepositoryHost {

    private static final String MODULE_PROPERTIES = "alfresco/module/talvitec-auth/alfresco-global.properties";
    private static final String SUBSYSTEM_CONTEXT = "classpath:alfresco/extension/subsystems/Authentication/identity-service/identity-service1/talvitec-auth-context.xml";

    private final Properties properties = new Properties();
    private final GenericApplicationContext repository = new GenericApplicationContext();
    private GenericXmlApplicationContext subsystem;

    /** Starts the repository's services and the subsystem with the module's defaults overlaid with the settings. */
    public RepositoryHost(Properties settings) throws IOException {
        // the repository's own defaults for its public address
        this.properties.setProperty("alfresco.protocol", "http");
        this.properties.setProperty("alfresco.host", "localhost");
        this.properties.setProperty("alfresco.port", "8080");
        try (InputStream defaults = RepositoryHost.class.getClassLoader().getResourceAsStream(MODULE_PROPERTIES)) {
            this.properties.load(defaults);
        }
        this.properties.putAll(settings);

        AuthorityService authorityService = new AuthorityService();
        this.repository.registerBean("global-properties", Properties.class, () -> this.properties);
        this.repository.registerBean("authorityService", AuthorityService.class, () -> authorityService);
        this.repository.registerBean("PersonService", PersonService.class, () -> new PersonService(authorityService));
        this.repository.registerBean("TransactionService", TransactionService.class);
        this.repository.registerBean("jobLockService", JobLockService.class);
        this.repository.registerBean("cacheFactory", CacheFactory.class, () -> new CacheFactory(this.properties));
        this.repository.registerBean("identityServiceFacade", IdentityServiceFacade.class);
        this.repository.registerBean("identityServiceConfig", IdentityServiceConfig.class, () -> new IdentityServiceConfig(this.properties));
        this.repository.refresh();
        this.startSubsystem();
    }

    private void startSubsystem() {
        PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
        placeholders.setProperties(this.properties);
        this.subsystem = new GenericXmlApplicationContext();
        this.subsystem.setParent(this.repository);
        this.subsystem.addBeanFactoryPostProcessor(placeholders);
        this.subsystem.load(SUBSYSTEM_CONTEXT);
        this.subsystem.refresh();
    }

    /** As the repository does when the subsystem's settings change. */
    public void restart() {
        this.subsystem.close();
        this.startSubsystem();
    }

    public void stop() {
        this.subsystem.close();
        this.repository.close();
    }

    public GenericApplicationContext getRepository() {
        return this.repository;
    }

    public Optional<OIDCUserInfo> login(String bearerToken) {
        return this.subsystem.getBean("jitProvisioningHandler", IdentityServiceJITProvisioningHandler.class).extractUserInfoAndCreateUserIfNeeded(bearerToken);
    }

    public String adminConsoleRedirectUri(String requestURL) {
        return this.subsystem.getBean("adminConsoleAuthenticator", AbstractIdentityServiceAuthenticator.class).getRedirectUri(requestURL);
    }

    public String webScriptsHomeRedirectUri(String requestURL) {
        return this.subsystem.getBean("webScriptsHomeAuthenticator", AbstractIdentityServiceAuthenticator.class).getRedirectUri(requestURL);
    }

    private void printGroups() {
        AuthorityService authorityService = this.repository.getBean(AuthorityService.class);
        System.out.println("groups:");
        for (String group : authorityService.getAllAuthorities(AuthorityType.GROUP))
            System.out.println("  " + group + " \"" + authorityService.getAuthorityDisplayName(group) + "\" zones="
                    + authorityService.getAuthorityZones(group) + " members=" + authorityService.getContainedAuthorities(null, group, true));
    }

    private void printUser(String username) {
        AuthorityService authorityService = this.repository.getBean(AuthorityService.class);
        System.out.println("login " + username + ": zones=" + authorityService.getAuthorityZones(username) + " groups="
                + authorityService.getAllAuthorities(AuthorityType.GROUP).stream()
                        .filter(group -> authorityService.getContainedAuthorities(null, group, true).contains(username)).toList());
    }

    /** Arguments: a settings file, then bearer tokens, http(s) URLs and the word restart, in any order. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: RepositoryHost SETTINGS.properties [TOKEN | URL | restart]...");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(reader);
        }

        RepositoryHost host = new RepositoryHost(settings);
        host.printGroups();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.equals("restart")) {
                host.restart();
                System.out.println("restarted");
                host.printGroups();
            } else if (arg.startsWith("http://") || arg.startsWith("https://")) {
                System.out.println("redirect " + arg + ": admin console " + host.adminConsoleRedirectUri(arg) + ", web script home " + host.webScriptsHomeRedirectUri(arg));
            } else {
                Optional<OIDCUserInfo> userinfo = host.login(arg);
                if (userinfo.isPresent())
                    host.printUser(userinfo.get().username());
                else
                    System.out.println("token ignored");
            }
        }
        host.stop();
    }
}
