/*
 * Records zones and authority specifications handed in before startup and creates them when the
 * Spring context starts, in one read-write transaction run as the system user. stageZones and
 * stageAuthorities only add to in-memory collections, so they must be called before onBootstrap to
 * have any effect. bootstrap first makes sure each zone exists, then walks the specifications in
 * order, creating each missing authority in all staged zones and linking it to its parent.
 */
package com.talvitec.alfresco.auth.service;

import com.talvitec.alfresco.auth.subsystem.ConfigurationAccessor;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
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
 * Staged zones and authorities are only recorded; they are created once the context has started,
 * after the cleanup broker has run.
 */
@Component
@Order(2)
public class DataBootstrapBroker extends AbstractLifecycleBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataBootstrapBroker.class);

	@Autowired
	private AuthorityService authorityService;

	@Autowired
	private TransactionService transactionService;

	/**
	 * Keeps insertion order and drops duplicates, so a zone staged twice is created and assigned
	 * once.
	 */
	private final Set<String> zones = new LinkedHashSet<>();

	/**
	 * Order matters: a parent is looked up right after its child is created, so parents must come
	 * earlier in this list.
	 */
	private final List<ConfigurationAccessor.AuthoritySpecification> authorities = new LinkedList<>();

	public void stageZones(Set<String> zones) {
		this.zones.addAll(zones);
	}

	public void stageAuthorities(Iterable<ConfigurationAccessor.AuthoritySpecification> authorities) {
		authorities.forEach(this.authorities::add);
	}

	@Override
	protected void onBootstrap(ApplicationEvent event) {
		// The two false flags ask for a read-write transaction that joins one already running
		// rather than forcing a new one.
		this.transactionService.getRetryingTransactionHelper().doInTransaction(() -> AuthenticationUtil.runAsSystem(() -> {
			this.bootstrap();
			return null;
		}), false, false);
	}

	@Override
	protected void onShutdown(ApplicationEvent event) {
	}

	/**
	 * Authorities that already exist are left as they are. A parent must exist already, e.g. be
	 * listed before its child.
	 */
	private void bootstrap() {
		for (String zone : this.zones) {
			LOGGER.debug("Bootstrapping zone: {}", zone);
			this.authorityService.getOrCreateZone(zone);
		}

		for (ConfigurationAccessor.AuthoritySpecification spec : this.authorities) {
			String authorityId = spec.getAuthorityId();
			// An existing authority is skipped whole, so neither its display name nor its parent
			// link is updated; a group renamed by hand keeps that name.
			if (this.authorityService.authorityExists(authorityId))
				continue;

			// Type and short name come from the id, e.g. GROUP_TEAM gives type GROUP and short
			// name TEAM; the new authority goes into every staged zone.
			this.authorityService.createAuthority(AuthorityType.getAuthorityType(authorityId), this.authorityService.getShortName(authorityId), spec.getAuthorityName(), this.zones);
			LOGGER.info("Bootstrapped ACS authority: {}: {}", authorityId, spec.getAuthorityName());

			String parentId = spec.getParentAuthorityId();
			if (parentId == null)
				continue;
			// A missing parent only logs a warning, and the authority stays without one.
			if (this.authorityService.authorityExists(parentId))
				this.authorityService.addAuthority(parentId, authorityId);
			else
				LOGGER.warn("The parent ACS authority does not exist; not adding: {} => {}", authorityId, parentId);
		}
	}

}
