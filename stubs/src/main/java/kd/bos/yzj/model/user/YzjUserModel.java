// Stand-in for the host platform's kd.bos.yzj.model.user.YzjUserModel: a user of the collaboration platform and the
// department (org) concerned.
package kd.bos.yzj.model.user;

public class YzjUserModel {

    private String openId;
    private long departmentID;
    private String department;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    @Override
    public String toString() {
        return openId + "@" + departmentID + "(" + department + ")";
    }
}
