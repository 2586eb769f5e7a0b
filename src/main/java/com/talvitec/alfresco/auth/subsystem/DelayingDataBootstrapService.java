/*
 * Once Spring has injected the configuration and both brokers, this bean passes the configured
 * zones and bootstrap authorities to the bootstrap broker and the same zones to the cleanup
 * broker. It only calls their stage methods, and it does so during bean initialization.
 */
package com.talvitec.alfresco.auth.subsystem;

import com.talvitec.alfresco.auth.service.DataBootstrapBroker;
import com.talvitec.alfresco.auth.service.DataCleanupBroker;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelayingDataBootstrapService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DelayingDataBootstrapService.class);
	
	@Autowired
	private ConfigurationAccessor config;
	
	@Autowired
	private DataBootstrapBroker bootstrapService;
	
	@Autowired
	private DataCleanupBroker cleanupService;

	@PostConstruct
	private void init() {
		LOGGER.debug("Staging bootstrapping of zones and authorities");
		this.bootstrapService.stageZones(this.config.getZones());
		this.bootstrapService.stageAuthorities(this.config.getBootstrapAuthorities());
		LOGGER.debug("Staging cleaning of zones and authorities");
		this.cleanupService.stageZones(this.config.getZones());
	}
	
}
