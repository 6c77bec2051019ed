// Stand-in for the host platform's kd.bos.session.SessionInfo: one signed-in session and its user.
package kd.bos.session;

public class SessionInfo {

    private final String sessionId;
    private final String userId;

    SessionInfo(String sessionId, String userId) {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}
