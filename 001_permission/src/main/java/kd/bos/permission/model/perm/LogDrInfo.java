package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 权限日志中数据规则方案的快照(操作前或操作后)
 */
public class LogDrInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String drId;
    private String drNumber;
    private String drName;

    /**
     * The snapshot must name its data rule scheme; which names the snapshot ("pre" or "after") in the message.
     */
    public void check(String which) {
        // A whitespace-only number counts as empty too. Only drNumber is checked, so drId and
        // drName may still be null.
        if (drNumber == null || drNumber.trim().isEmpty()) {
            throw new IllegalArgumentException(which + ".drNumber is empty");
        }
    }

    public String getDrId() {
        return drId;
    }

    public void setDrId(String drId) {
        this.drId = drId;
    }

    public String getDrNumber() {
        return drNumber;
    }

    public void setDrNumber(String drNumber) {
        this.drNumber = drNumber;
    }

    public String getDrName() {
        return drName;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }
}
