// Stand-in for the host platform's RequestContext: the thread's request (current user, org, account,
// tenant, language, client); new threads start from a copy of the context set by the launcher.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
    private static RequestContext global = new RequestContext();
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            return global.copy();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent.copy();
        }
    };

    private String userId = "0";
    private String userName = "";
    private long orgId;
    private String accountId = "standin";
    private String tenantId = "standin";
    private String tenantCode = "standin";
    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String globalSessionId = "standin-session";
    private String userType = "1";
    private String queryString = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets the context of this thread and the default for threads started later. */
    public static void set(RequestContext rc) {
        global = rc.copy();
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getUserType() {
        return userType;
    }

    public String getQueryString() {
        return queryString;
    }
}
