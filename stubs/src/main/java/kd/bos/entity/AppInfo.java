// Stand-in for the host platform's AppInfo: an application (row of t_meta_bizapp) as the app
// metadata cache hands it out; also read from JSON.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private String number;
    private String appId;
    private String cloudId;
    private LocaleString name;
    private boolean allUserApp;
    private int seq;
    private String orgFunc;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    /** The app's own key (its number for deployed apps). */
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public boolean isAllUserApp() { return allUserApp; }
    public void setAllUserApp(boolean allUserApp) { this.allUserApp = allUserApp; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    /** The org view (function) the app's data is organised by, e.g. "15"; null for none. */
    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
}
