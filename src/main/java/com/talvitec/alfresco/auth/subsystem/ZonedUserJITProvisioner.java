/*
 * As one of the JIT provisioners, this puts an authenticated user into the configured primary
 * authority zone if the user is not yet in it. With locking disabled, the check and add run
 * directly in the caller's context. With locking enabled, a pre-check skips users already in the
 * zone; then a zone-wide or per-user transactional lock is taken, and the check repeats inside a
 * retrying transaction. The add runs as the system user and tolerates a concurrent duplicate.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.JITProvisioner;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.identityservice.user.OIDCUserInfo;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ZonedUserJITProvisioner implements JITProvisioner {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZonedUserJITProvisioner.class);

	private static final String LOCK_NAMESPACE = "http://talvitec.com/alfresco/auth";
	private static final Duration LOCK_TTL = Duration.ofSeconds(5);
	private static final Duration LOCK_RETRY_WAIT = Duration.ofMillis(500);

	/*
	 * The maximum number of retries before it declares the acquiring of the lock failed.
	 */
	private static final int LOCK_MAX_RETRIES = 115;

	@Autowired
	private AuthorityService authorityService;
	
	@Autowired
	private JobLockService jobLockService;
	
	@Autowired
	private TransactionService txService;
	
	@Value("${talvitec.auth.primaryAuthorityZone}")
	private String primaryZone;
	
	@Value("${talvitec.auth.exclusiveZoneLocking.enabled}")
	private boolean zoneJobLockingEnabled;
	
	@Value("${talvitec.auth.exclusiveUserLocking.enabled}")
	private boolean userJobLockingEnabled;
	
	@Override
	public void provision(OIDCUserInfo userinfo, String bearerToken) {
		// With both flags off there is no lock and no retrying transaction, so concurrent requests
		// can both try the add and rely on the duplicate-name handling.
		if (!this.zoneJobLockingEnabled && !this.userJobLockingEnabled) {
			this.checkAndAddUserToZone(userinfo, bearerToken);
			return;
		}
		
		Set<String> zones = this.authorityService.getAuthorityZones(userinfo.username());
		
		// This pre-check runs outside the lock; a null zone set, or one that already holds the
		// primary zone, returns without locking.
		if (zones != null && !zones.contains(this.primaryZone)) {
	        // Zone locking wins when both flags are set: one lock per zone serializes every user's
	        // addition, whereas the user lock only serializes requests for one user, with a name
	        // such as 'user1|ZONE'.
	        if (this.zoneJobLockingEnabled) {
				QName zoneLockName = QName.createQName(LOCK_NAMESPACE, this.primaryZone);
		        LOGGER.trace("Acquiring exclusive lock on zone: {}", this.primaryZone);
		        this.jobLockService.getTransactionalLock(zoneLockName, LOCK_TTL.toMillis(), LOCK_RETRY_WAIT.toMillis(), LOCK_MAX_RETRIES);
	        } else if (this.userJobLockingEnabled) {
				QName userLockName = QName.createQName(LOCK_NAMESPACE, userinfo.username() + '|' + this.primaryZone);
		        LOGGER.trace("Acquiring exclusive lock on user: {}", userinfo.username());
		        this.jobLockService.getTransactionalLock(userLockName, LOCK_TTL.toMillis(), LOCK_RETRY_WAIT.toMillis(), LOCK_MAX_RETRIES);
	        }
	        
			RetryingTransactionHelper.RetryingTransactionCallback<Void> rtcallback = new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
	            @Override
	            public Void execute() throws Throwable {
	        		ZonedUserJITProvisioner.this.checkAndAddUserToZone(userinfo, bearerToken);
	                return null;
	            }
			};
			
		    // The transaction is read-write and does not require a new one; the zones are read
		    // again inside because another holder of the lock may have added the user since the
		    // pre-check.
		    this.txService.getRetryingTransactionHelper().doInTransaction(rtcallback, false, false);
		}
	}
	
	protected void checkAndAddUserToZone(OIDCUserInfo userinfo, String bearerToken) {
		Set<String> zones = this.authorityService.getAuthorityZones(userinfo.username());
		LOGGER.trace("User '{}' belongs to zones: {}", userinfo.username(), zones);
		
		if (zones != null && !zones.contains(this.primaryZone)) {
			LOGGER.debug("Adding user '{}' to zone: {}", userinfo.username(), this.primaryZone);
			final Set<String> zonesToAdd = Collections.singleton(this.primaryZone);
			// The change runs as system so it does not depend on the authenticated user's own
			// permissions.
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() {
					try {
						ZonedUserJITProvisioner.this.authorityService.addAuthorityToZones(userinfo.username(), zonesToAdd);
					} catch (DuplicateChildNodeNameException dcnne) {
						LOGGER.warn("The user was already zone; ignoring: {}: {}", userinfo.username(), zonesToAdd);
					}
					return null;
				}
			});
		}
	}
	
}
