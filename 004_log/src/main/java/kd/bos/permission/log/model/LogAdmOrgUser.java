/*
 * Tags user entries of a governed org range as removed or added between a before and an after
 * snapshot, for the permission change log. logCompare returns deletions first, then additions,
 * each with DEL or ADD, the delete or add label, and an operation description built from that
 * label and the range-add-user label.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.User;

public class LogAdmOrgUser extends User implements Serializable {

    private static final long serialVersionUID = -5924920080790916053L;
    
    /**
     * Which entries match depends on ListUtil.removeAll and on the equality of the User elements.
     */
    public static List<LogAdmOrgUser> logCompare(List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
        List<LogAdmOrgUser> delList = ListUtil.removeAll(preList, afterList);
        List<LogAdmOrgUser> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(laou->{
            laou.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getGoverOrgRangeAddUser());
            laou.setDataChangeType(EnumsDataChangeType.DEL);
            laou.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(laou->{
            laou.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getGoverOrgRangeAddUser());
            laou.setDataChangeType(EnumsDataChangeType.ADD);
            laou.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        
        return delList;
    }
}
