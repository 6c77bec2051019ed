// Stand-in for the host platform's kd.bos.login.service.SessionComService: signs users out.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {

    boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean keepCurrent);
}
