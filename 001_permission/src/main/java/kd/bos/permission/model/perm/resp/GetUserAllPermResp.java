/*
 * Serializable holder for the permissions granted to a user directly, in five lists: two of
 * UserFuncPerm entries, field permissions and the two kinds of data rule. It is filled either all
 * at once by the five-argument constructor or field by field through the setters; any list not
 * given stays null.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFuncPerm;

/**
 * 用户直授的全部权限: 功能、禁用功能、字段与数据规则
 */
public class GetUserAllPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFuncPerm> funcPerms;
    /**
     * Same entry type as funcPerms; only the list an entry sits in sets it apart.
     */
    private List<UserFuncPerm> disFuncPerms;
    private List<UserFieldPerm> fieldPerms;
    private List<NewDrPerm> drPerms;
    private List<NewDrPrPerm> drPrPerms;

    public GetUserAllPermResp() {
    }

    /**
     * Argument order matches the field order. The first two arguments have the same type, so
     * swapping them compiles without error; callers must pass funcPerms before disFuncPerms.
     */
    public GetUserAllPermResp(List<UserFuncPerm> funcPerms, List<UserFuncPerm> disFuncPerms, List<UserFieldPerm> fieldPerms, List<NewDrPerm> drPerms, List<NewDrPrPerm> drPrPerms) {
        this.funcPerms = funcPerms;
        this.disFuncPerms = disFuncPerms;
        this.fieldPerms = fieldPerms;
        this.drPerms = drPerms;
        this.drPrPerms = drPrPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }

    public void setFuncPerms(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }

    public List<UserFuncPerm> getDisFuncPerms() {
        return disFuncPerms;
    }

    public void setDisFuncPerms(List<UserFuncPerm> disFuncPerms) {
        this.disFuncPerms = disFuncPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    public List<NewDrPerm> getDrPerms() {
        return drPerms;
    }

    public void setDrPerms(List<NewDrPerm> drPerms) {
        this.drPerms = drPerms;
    }

    public List<NewDrPrPerm> getDrPrPerms() {
        return drPrPerms;
    }

    public void setDrPrPerms(List<NewDrPrPerm> drPrPerms) {
        this.drPrPerms = drPrPerms;
    }
}
