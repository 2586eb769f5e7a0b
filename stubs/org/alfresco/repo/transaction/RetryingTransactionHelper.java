// Stand-in for the repository's class of the same name: the in-memory stand-ins have no
// transactions, so the callback runs once, as it is.
package org.alfresco.repo.transaction;

public class RetryingTransactionHelper {

    public interface RetryingTransactionCallback<Result> {
        Result execute() throws Throwable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback, boolean readOnly, boolean requiresNew) {
        try {
            return callback.execute();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
