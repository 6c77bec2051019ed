// Stand-in for the host platform's SessionManager: the current session finds the open pages (the runner's
// views) by page id; session values (such as the org) are kept in memory per session id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, Map<String, String>> VALUES = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public IFormView getView(String pageId) { return FormView.find(pageId); }
    public IFormView getViewNoPlugin(String pageId) { return FormView.find(pageId); }

    public static void editSessionValue(String sessionId, String key, String value) {
        VALUES.computeIfAbsent(String.valueOf(sessionId), k -> new HashMap<>()).put(key, value);
    }

    /** Session id → org id of the sessions of a user that set one. */
    public static Map<String, String> getSessionOrgByUserId(String accountId, String userId) {
        Map<String, String> r = new HashMap<>();
        VALUES.forEach((sid, m) -> {
            if (m.containsKey("orgId")) {
                r.put(sid, m.get("orgId"));
            }
        });
        return r;
    }
}
