/*
 * When the context starts, runs one read-write transaction as the system user that deletes each
 * group of the primary zone that has no members. Zones come only from stageZones, which must run
 * before startup, and the first zone added is the one cleaned.
 */
package com.talvitec.alfresco.auth.service;

import java.util.LinkedHashSet;
import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.transaction.TransactionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.annotation.Order;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;
import org.springframework.stereotype.Component;

/**
 * Once the context has started, deletes the groups of the primary zone (the first staged zone)
 * that have no members left. It runs before the bootstrap broker, so bootstrapped groups survive.
 */
@Component
@Order(1)
public class DataCleanupBroker extends AbstractLifecycleBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataCleanupBroker.class);

	@Autowired
	private AuthorityService authorityService;

	@Autowired
	private TransactionService transactionService;

	/**
	 * Keeps insertion order, which makes the first zone staged the primary one.
	 */
	private final Set<String> zones = new LinkedHashSet<>();

	public void stageZones(Set<String> zones) {
		this.zones.addAll(zones);
	}

	@Override
	protected void onBootstrap(ApplicationEvent event) {
		this.transactionService.getRetryingTransactionHelper().doInTransaction(() -> AuthenticationUtil.runAsSystem(() -> {
			// With no zone staged, next() throws NoSuchElementException inside the transaction and
			// no cleanup happens.
			this.cleanup(this.zones.iterator().next());
			return null;
		}), false, false);
	}

	@Override
	protected void onShutdown(ApplicationEvent event) {
	}

	private void cleanup(String primaryZone) {
		for (String groupId : this.authorityService.getAllAuthoritiesInZone(primaryZone, AuthorityType.GROUP)) {
			// Only the GROUP type is read, so users and roles in the zone stay; a group whose only
			// member is another group still counts as having members and is kept.
			if (this.authorityService.getContainedAuthorities(null, groupId, true).isEmpty()) {
				this.authorityService.deleteAuthority(groupId);
				LOGGER.info("Deleted ACS authority without members: {}: {}", primaryZone, groupId);
			}
		}
	}

}
