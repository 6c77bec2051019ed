// Stand-in for the host platform's kd.bos.session.SessionInfo: one signed-in session and its user.
package kd.bos.session;

public class SessionInfo {

    private final String userId;

    SessionInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
