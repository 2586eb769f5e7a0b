package com.talvitec.alfresco.auth.spring;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A bean whose work runs as system in a retrying transaction.
 */
public abstract class AbstractTransactionalBean {

	@Autowired
	private TransactionService transactionService;

	/**
	 * Joins a current transaction rather than starting a new one, so a transactional lock taken
	 * before the call covers the work.
	 */
	protected <T> T runAsSystemInTx(AuthenticationUtil.RunAsWork<T> work, boolean readOnly) {
		return this.transactionService.getRetryingTransactionHelper().doInTransaction(() -> AuthenticationUtil.runAsSystem(work), readOnly, false);
	}

}
