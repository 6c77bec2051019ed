/*
 * Tags apps in an app range as removed or added between two snapshots, for the permission change
 * log. logCompare returns removed apps first, then added ones. Each gets DEL or ADD, the delete or
 * add label as its change description, and that label joined with the app-range label as its
 * operation description.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.App;

public class LogApp extends App implements Serializable {

    private static final long serialVersionUID = 329906770577674420L;
    
    
    /**
     * Which apps match depends on ListUtil.removeAll and on the equality of the App elements.
     */
    public static List<LogApp> logCompare(List<LogApp> preList, List<LogApp> afterList) {
        List<LogApp> delList = ListUtil.removeAll(preList, afterList);
        List<LogApp> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(la->{
            la.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getAppRange());
            la.setDataChangeType(EnumsDataChangeType.DEL);
            la.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(la->{
            la.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getAppRange());
            la.setDataChangeType(EnumsDataChangeType.ADD);
            la.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        
        return delList;
    }
}
