// Stand-in for the host platform's kd.bos.yzj.model.YzjConfig: the collaboration-platform integration settings; only
// the user sync mode is read (3 = org admins are pushed to the collaboration platform).
package kd.bos.yzj.model;

public class YzjConfig {

    private final int syncMode;

    public YzjConfig(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getSyncMode() {
        return syncMode;
    }
}
