/*
 * Stand-in for the host platform's kd.bos.context.RequestContext: the current request's account and
 * user, here taken from the system properties bos.accountId (default "0") and bos.userName
 * (default "admin").
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext current = new RequestContext();

    public static RequestContext get() {
        return current;
    }

    public String getAccountId() {
        return System.getProperty("bos.accountId", "0");
    }

    public String getUserName() {
        return System.getProperty("bos.userName", "admin");
    }
}
