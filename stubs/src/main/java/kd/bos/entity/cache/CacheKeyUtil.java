// Stand-in for the host platform's CacheKeyUtil: the account id that scopes cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "" : rc.getAccountId();
    }
}
