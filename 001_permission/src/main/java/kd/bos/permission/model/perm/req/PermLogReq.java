/*
 * Serializable holder for log request details. Its one method with behaviour, check, validates the
 * required fields and supplies a default for operTime; all the other members are plain accessors.
 * check changes this object, so a caller that reads operTime after calling it sees the filled-in
 * time.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

/**
 * 权限变更日志的请求信息(来源、操作、客户端)
 */
public class PermLogReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as Boolean.TRUE rather than null, but because it is boxed a caller can still set it
     * to null.
     */
    private Boolean signPermLog = Boolean.TRUE;
    /**
     * Starts as Boolean.FALSE; when it is set to TRUE, check also requires permNumber to be
     * non-blank.
     */
    private Boolean permNumberSelfGen = Boolean.FALSE;
    private String permNumber;
    private String busiFrom;
    private String busiType;
    private String formIdentity;
    private String op;
    private String opbtn;
    private String interfaceMethod;
    private String opItemId;
    private String opItemNumber;
    private String opItemName;
    private Date operTime;
    private String clientType;
    private String clientIp;

    /**
     * Checks the request before a log is written: the form and the operation must be named, and with
     * checkOpItem also the operated item. A missing operation time is taken as now.
     */
    public void check(boolean checkOpItem) {
        // Collects the name of every blank required field, each with a leading space, so that one
        // exception reports every gap and not only the first.
        StringBuilder missing = new StringBuilder();
        if (isEmpty(formIdentity)) {
            missing.append(" formIdentity");
        }
        if (isEmpty(op)) {
            missing.append(" op");
        }
        // checkOpItem extends the rule only to opItemId; opItemNumber and opItemName are never
        // checked.
        if (checkOpItem && isEmpty(opItemId)) {
            missing.append(" opItemId");
        }
        // Boolean.TRUE.equals accepts a null permNumberSelfGen and treats it like FALSE, in which
        // case permNumber is not required.
        if (Boolean.TRUE.equals(permNumberSelfGen) && isEmpty(permNumber)) {
            missing.append(" permNumber");
        }
        // Example: if formIdentity is blank and op is null, missing holds " formIdentity op" and
        // the message reads "PermLogReq is missing: formIdentity op".
        if (missing.length() > 0) {
            throw new IllegalArgumentException("PermLogReq is missing:" + missing);
        }
        // Runs only after validation has passed, so a failed check leaves operTime unchanged, and
        // a time the caller set explicitly is kept.
        if (operTime == null) {
            operTime = new Date();
        }
    }

    /**
     * Treats null, empty and whitespace-only strings as missing. trim removes only characters up
     * to U+0020, so other Unicode spaces count as content.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public Boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(Boolean signPermLog) {
        this.signPermLog = signPermLog;
    }

    public Boolean getPermNumberSelfGen() {
        return permNumberSelfGen;
    }

    public void setPermNumberSelfGen(Boolean permNumberSelfGen) {
        this.permNumberSelfGen = permNumberSelfGen;
    }

    public String getPermNumber() {
        return permNumber;
    }

    public void setPermNumber(String permNumber) {
        this.permNumber = permNumber;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public String getOpItemId() {
        return opItemId;
    }

    public void setOpItemId(String opItemId) {
        this.opItemId = opItemId;
    }

    public String getOpItemNumber() {
        return opItemNumber;
    }

    public void setOpItemNumber(String opItemNumber) {
        this.opItemNumber = opItemNumber;
    }

    public String getOpItemName() {
        return opItemName;
    }

    public void setOpItemName(String opItemName) {
        this.opItemName = opItemName;
    }

    public Date getOperTime() {
        return operTime;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }
}
