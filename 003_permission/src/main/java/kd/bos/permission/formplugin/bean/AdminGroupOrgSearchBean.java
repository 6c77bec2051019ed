package kd.bos.permission.formplugin.bean;

import java.io.Serializable;

/**
 * Serializable bean for an org search source row of the admin group permission page: the org id,
 * its display name "(number) name", long number, corporate flag, the whole "_split_" joined entry
 * (detail) and the org number.
 */
public class AdminGroupOrgSearchBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized beans readable. Changing it makes them
     * fail to deserialize.
     */
    private static final long serialVersionUID = 5838165733826130284L;
    private String id; // 组织ID
    private String orgName; // 显示名称
    private String longNumber; // 长编码
    private boolean corporateOrg; // 是否法人组织
    private String detail; // 组织节点完整信息
    private String number; // 组织编码

    public AdminGroupOrgSearchBean() {
        super();
    }

    /**
     * Argument order is id, orgName, longNumber, corporateOrg, detail, number. The number comes
     * last, after detail, and all but corporateOrg are Strings, so a swapped argument still
     * compiles.
     */
    public AdminGroupOrgSearchBean(String id, String orgName, String longNumber, boolean corporateOrg, String detail,
            String number) {
        super();
        this.id = id;
        this.orgName = orgName;
        this.longNumber = longNumber;
        this.corporateOrg = corporateOrg;
        this.detail = detail;
        this.number = number;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public String getLongNumber() {
        return longNumber;
    }
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
    public boolean isCorporateOrg() {
        return corporateOrg;
    }
    public void setCorporateOrg(boolean corporateOrg) {
        this.corporateOrg = corporateOrg;
    }
    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
}
