// Stand-in for the repository's class of the same name: runs work as the system user. This
// stand-in has no permissions to lift, so it runs the work as it is.
package org.alfresco.repo.security.authentication;

public class AuthenticationUtil {

    public interface RunAsWork<Result> {
        Result doWork() throws Exception;
    }

    public static <R> R runAsSystem(RunAsWork<R> runAsWork) {
        try {
            return runAsWork.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
