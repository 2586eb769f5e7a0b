/*
 * The parent extracts the user info from a bearer token and creates the user if needed; after
 * that, each injected JITProvisioner runs once for each distinct token. A shared cache of
 * processed tokens stops repeat requests carrying the same token from provisioning again. An
 * optional per-user transactional lock serializes this work for callers acting on the same user. A
 * token the facade cannot decode yields an empty result instead of an exception.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.JITProvisioner;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.alfresco.repo.cache.SimpleCache;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceFacade;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceJITProvisioningHandler;
import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * This class overrides and extends the {@link
 * org.alfresco.repo.security.authentication.identityservice.IdentityServiceJITProvisioningHandler}
 * implementation.  The extensions are for providing a pluggable JIT
 * provisioning implementation and optionally serializing user provisioning
 * events.
 */
public class ExtensibleJITProvisioningHandler extends IdentityServiceJITProvisioningHandler implements InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtensibleJITProvisioningHandler.class);

	/**
	 * Lock names are QNames in this namespace with the username as the local name. With a 500 ms
	 * wait and 115 retries, a caller waits about 57.5 seconds (115 × 500 ms) before the lock
	 * attempt fails, and the lock's time to live is 5 seconds.
	 */
	private static final String LOCK_NAMESPACE = "http://talvitec.com/alfresco/auth";
	private static final Duration LOCK_TTL = Duration.ofSeconds(5);
	private static final Duration LOCK_RETRY_WAIT = Duration.ofMillis(500);

	/*
	 * The maximum number of retries before it declares the acquiring of the lock failed.
	 */
	private static final int LOCK_MAX_RETRIES = 115;

	private final IdentityServiceFacade identityServiceFacade;

	/**
	 * This is optional: when no JITProvisioner beans exist it stays null, and both
	 * afterPropertiesSet and the provisioning loop treat that as zero provisioners.
	 */
	@Autowired(required = false)
	private List<JITProvisioner> provisioners;
	
	@Autowired
	private JobLockService jobLockService;
	
	/**
	 * The key is the token's hashCode and the value is the full token, so the stored token must be
	 * compared before a hit counts as the same token.
	 */
	@Autowired
	@Qualifier("talvitec.auth.processedTokensSharedCache")
	private SimpleCache<Integer, String> processedTokens;
	
	@Value("${talvitec.auth.exclusiveGlobalLocking.enabled}")
	private boolean jobLockingEnabled;
	
	protected IdentityServiceFacade getIdentityServiceFacade() {
		return this.identityServiceFacade;
	}

	public ExtensibleJITProvisioningHandler(IdentityServiceFacade identityServiceFacade, PersonService personService, TransactionService transactionService, IdentityServiceConfig identityServiceConfig) {
		super(identityServiceFacade, personService, transactionService, identityServiceConfig);
		this.identityServiceFacade = identityServiceFacade;
		LOGGER.trace("Constructed Talvitec OAuth JIT provisioning handler");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		LOGGER.info("Initialized Talvitec OAuth JIT provisioning handler with {} provisioners", this.provisioners == null ? 0 : this.provisioners.size());
		LOGGER.debug("Cache: {}", this.processedTokens);
	}

	/**
	 * Performs the JIT provisioning and, if globally enabled, mutexes the
	 * provisioning process.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Optional<OIDCUserInfo> extractUserInfoAndCreateUserIfNeeded(String bearerToken) {
		LOGGER.trace("Extracting user information from BEARER token");
		try {
			Optional<OIDCUserInfo> userinfo = super.extractUserInfoAndCreateUserIfNeeded(bearerToken);
			
			// The lock is taken after the parent call, so it covers the provisioners and the cache
			// update but not the parent's user creation; when there is no user info, no lock is
			// taken.
			if (this.jobLockingEnabled && userinfo.isPresent()) {
				QName lockName = QName.createQName(LOCK_NAMESPACE, userinfo.get().username()); 
				LOGGER.trace("Acquiring exclusive lock on user: {}", userinfo.get().username());
				this.jobLockService.getTransactionalLock(lockName, LOCK_TTL.toMillis(), LOCK_RETRY_WAIT.toMillis(), LOCK_MAX_RETRIES);
			}
	
			if (userinfo.isPresent()) {
				String token = this.processedTokens.get(bearerToken.hashCode());
				// A miss, or a different token that shares the same hash, counts as unprocessed;
				// after provisioning, the new token overwrites that entry.
				if (token == null || !bearerToken.equals(token)) {
					LOGGER.debug("User authenticated via OAuth: {}", userinfo.get().username());
	
					if (provisioners != null)
						for (JITProvisioner provisioner : provisioners)
							provisioner.provision(userinfo.get(), bearerToken);
					
					// The token is recorded only after every provisioner has returned; if one
					// throws, the token stays unrecorded and the next request with it provisions
					// again.
					this.processedTokens.put(bearerToken.hashCode(), bearerToken);
				} else {
					LOGGER.trace("User token already processed for authorization purposes: {}", this.processedTokens.getKeys(), userinfo.get().username());
				}
			}
			
			return userinfo;
		} catch (IdentityServiceFacade.TokenDecodingException tde) {
			LOGGER.debug("The BEARER token is not a valid access token; ignoring it");
			return Optional.empty();
		}
	}

}
