// Stand-in for the repository's JobLockService: in-memory locks. The holding thread may take a
// lock again; another thread waits and retries as asked, then fails. A lock ends with its TTL.
package org.alfresco.repo.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.namespace.QName;

public class JobLockService {

    private record Lock(Thread owner, long expiresAt) {
    }

    private final Map<QName, Lock> locks = new ConcurrentHashMap<>();

    public void getTransactionalLock(QName lockQName, long timeToLive, long retryWait, int retryCount) {
        Thread caller = Thread.currentThread();
        for (int attempt = 0;; attempt++) {
            long now = System.currentTimeMillis();
            Lock lock = this.locks.compute(lockQName, (name, held) ->
                    held == null || held.owner() == caller || held.expiresAt() <= now ? new Lock(caller, now + timeToLive) : held);
            if (lock.owner() == caller)
                return;
            if (attempt >= retryCount)
                throw new IllegalStateException("Failed to get lock " + lockQName + " after " + retryCount + " retries");
            try {
                Thread.sleep(retryWait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
