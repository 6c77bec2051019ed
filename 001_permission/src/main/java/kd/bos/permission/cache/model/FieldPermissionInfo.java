/*
 * Serializable, SDK-public parameter object giving a dimension type, a dimension id, whether
 * subordinates are included and the field control rule to apply; the ApiParam annotations carry
 * each field's API description.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.permission.api.FieldControlRule;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FieldPermissionInfo implements Serializable {

    private static final long serialVersionUID = -763432410772110744L;

    @ApiParam("隔离维度类型，取 t_perm_ctrltype 表 fnumber 不为 DIM_NULL 的记录 中的 fbizobjectid 的值， " +
            "或 预览表单 perm_ctrltype 列表 ，名称不为”空“的记录的“业务对象.编码”")

    private String dimType;

    /**
     * orgId is a primitive long, so an object where it was never set reports 0, not null.
     */
    @ApiParam("隔离维度id，例：组织id、体系id")
    private long orgId;

    /**
     * As a primitive boolean it defaults to false, matching the stated default. Its getter is
     * getIncludeSubOrg rather than an is-prefixed name.
     */
    @ApiParam("包含下级，默认 false")
    private boolean includeSubOrg;

    @ApiParam("字段控制规则")
    private FieldControlRule fieldControlRule;


    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }
}
