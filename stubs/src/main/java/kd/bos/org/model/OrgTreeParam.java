// Stand-in for the host platform's OrgTreeParam: which org view tree to read (by id or number) and
// whether disabled or frozen orgs count.
package kd.bos.org.model;

public class OrgTreeParam {

    private long orgViewId;
    private String orgViewNumber;
    private boolean includeDisable = true;
    private boolean includeFreeze = true;

    public long getOrgViewId() { return orgViewId; }
    public void setOrgViewId(long orgViewId) { this.orgViewId = orgViewId; }
    public String getOrgViewNumber() { return orgViewNumber; }
    public void setOrgViewNumber(String orgViewNumber) { this.orgViewNumber = orgViewNumber; }
    public boolean isIncludeDisable() { return includeDisable; }
    public void setIncludeDisable(boolean includeDisable) { this.includeDisable = includeDisable; }
    public boolean isIncludeFreeze() { return includeFreeze; }
    public void setIncludeFreeze(boolean includeFreeze) { this.includeFreeze = includeFreeze; }
}
