/*
 * User log entry that adds a start time and an end time to the common User model. It also provides
 * a static logCompare for before and after user lists. logCompare returns one list in which
 * removed users are marked as deletions and new users as additions. Each entry's description joins
 * the delete or add word with the user word from ConstantsHelper.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.User;

/**
 * <p>Description:日志记录</p>
 *
 */
public class LogUser extends User implements Serializable {
	private static final long serialVersionUID = -5924920080790916053L;
	/**
     * 开始时间
     */
    private Date fstarttime;

    /**
     * 结束时间
     */
    private Date fendtime;

    /**
     * log list 比较
     */
    public static List<LogUser> logCompare(List<LogUser> preList, List<LogUser> afterList) {
        //比较算法：
        //比较出，删除的部分：标记操作为删除
        //增量为添加之后的排除

        List<LogUser> delList = ListUtil.removeAll(preList, afterList);
        // addList is what ListUtil.removeAll leaves of afterList after taking out preList, the
        // mirror of the deletion step above.
        List<LogUser> addList = ListUtil.removeAll(afterList, preList);

        // 标记删除
        delList.stream().forEach(lu -> {
            // Three setters run per entry so that the description, the enum type and the type's
            // text agree.
            lu.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getUser());
            lu.setDataChangeType(EnumsDataChangeType.DEL);
            lu.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // 标记新增
        addList.stream().forEach(lu -> {
            lu.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getUser());
            lu.setDataChangeType(EnumsDataChangeType.ADD);
            lu.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        // The result is delList itself, with the additions appended after the deletions.
        delList.addAll(addList);
        return delList;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    /**
     * Start and end are plain Date references, with no check that the start comes before the end.
     */
    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
