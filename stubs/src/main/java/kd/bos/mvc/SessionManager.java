// Stand-in for the host platform's SessionManager: the current session finds the open pages (the runner's
// views) by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() { return CURRENT; }

    public IFormView getView(String pageId) { return FormView.find(pageId); }
    public IFormView getViewNoPlugin(String pageId) { return FormView.find(pageId); }
}
