// Stand-in for the host platform's AppParam: which app parameters to load (app, view type, org, book).
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getViewType() { return viewType; }
    public void setViewType(String viewType) { this.viewType = viewType; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getActBookId() { return actBookId; }
    public void setActBookId(Long actBookId) { this.actBookId = actBookId; }
}
