// Stand-in for the repository's TransactionService: hands out the transaction helper.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public class TransactionService {

    private final RetryingTransactionHelper helper = new RetryingTransactionHelper();

    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return this.helper;
    }
}
