// Stand-in for the host platform's UserService: the user context handed to a FilterBuilder (the
// current user, for filters on "current user" values).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
