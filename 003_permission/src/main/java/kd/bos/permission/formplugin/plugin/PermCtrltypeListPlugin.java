/*
 * Guards deletion in the permission control type list by shrinking the selected rows before the
 * delete runs. Selected ids are looked up as control types and sorted into system-preset ones and
 * others. System-preset ones are reported and removed from the selection. The others are checked
 * by business object for use in data rule schemes, and any in use are reported and removed too.
 * The delete is cancelled when nothing is selected, when the lookup returns nothing, or when every
 * row has been removed.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

/**
 * @desc 权限管理工具，权限控制类型 列表界面 构建
 */
public class PermCtrltypeListPlugin extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(PermCtrltypeListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations raised as a FormOperate are inspected, and only the one whose key is
        // "delete".
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            //删除时候的判断，选择数据是否关联到数据的规则方案对应的数据规则，如果关联到了，则提示，不允许删除，若没有则允许操作，否则提示有关联数据
            if (Objects.equals("delete", operationKey)) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // 将选中的待删除的主键ID作为查询条件，查询 数据规则 的
                Object[] selectedIdArr = listSelectedData.getPrimaryKeyValues();
                if (null == selectedIdArr || 0 == selectedIdArr.length) {
                    args.setCancel(true);
                    return;
                }

                Set<String> selectedIdSet = Stream.of(selectedIdArr).map(x -> (String) x).collect(Collectors.toSet());
                PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq();
                permCtrlTypeReq.setIdSet(selectedIdSet);
                // An empty or null result means none of the selected ids match a control type, and
                // the whole delete is cancelled.
                Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(permCtrlTypeReq);
                // 异常数据ID，取消操作
                if (null == permCtrlTypeMap || permCtrlTypeMap.isEmpty()) {
                    args.setCancel(true);
                    return;
                }

                Set<String> systemIdSet = new HashSet<>(8);
                Set<String> systemNumberSet = new HashSet<>(8);
                Map<String, String> notSystemIdObjectMap = new HashMap<>(8);
                for (Map.Entry<String, PermCtrlType> permCtrlType : permCtrlTypeMap.entrySet()) {
                    String key = permCtrlType.getKey();
                    PermCtrlType value = permCtrlType.getValue();
                    // 排除为空的记录数据
                    if (null == value) {
                        continue;
                    }
                    // 是系统预置，不能删除
                    String system = value.getSystem();
                    // A control type counts as system-preset only when its system flag is exactly
                    // "1"; everything else is treated as user-defined and kept with its business
                    // object id for the reference check.
                    if (StringUtils.isNotEmpty(system) && Objects.equals("1", system)) {
                        systemIdSet.add(key);
                        systemNumberSet.add(value.getNumber());
                    } else {
                        notSystemIdObjectMap.put(key, value.getBizobjectid());
                    }
                }
                // 过滤系统预置的数据
                if (null != systemIdSet && !systemIdSet.isEmpty()) {
                    StringBuilder numberSetStr = StrUtil.wrapNumericTips(systemNumberSet, 3);
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置的权限控制类型，不允许删除，编码：%s。", "PermCtrltypeListPlugin_0",
                            "bos-permission-formplugin", numberSetStr));
                    // Removing these rows from the selection lets the delete go on for the
                    // remaining rows instead of cancelling the whole batch.
                    listSelectedData.removeIf(x -> systemIdSet.contains(x.getPrimaryKeyValue()));
                }

                // 非系统预置的数据：被数据规则方案引用的不允许删除
                Set<String> allNumberSet = new HashSet<>(8);
                for (Map.Entry<String, String> notSystemIdObject : notSystemIdObjectMap.entrySet()) {
                    String id = notSystemIdObject.getKey();
                    String entNum = notSystemIdObject.getValue();
                    // The compare type joins a fixed prefix with the business object id. For
                    // example, an id "X" gives "perm_myhasright_X", which is used to find the data
                    // rule schemes using this control type.
                    String compareTypeStr = "perm_myhasright_" + entNum;
                    Set<String> numberSet = DrHelper.getUsedDrNumFirst4SetByCompareType(compareTypeStr);
                    // 数据规则方案没有关联控制类型，不作提示。否则，进行提示
                    if (null != numberSet && !numberSet.isEmpty()) {
                        allNumberSet.addAll(numberSet);
                        // Each referenced control type is removed from the selection one id at a
                        // time, while the scheme numbers from all of them are gathered into one
                        // notice.
                        listSelectedData.removeIf(x -> Objects.equals(id,x.getPrimaryKeyValue()));
                    }
                }

                if (null != allNumberSet && !allNumberSet.isEmpty()) {
                    StringBuilder numberSetStr = StrUtil.wrapNumericTips(allNumberSet, 3);
                    this.getView().showTipNotification(ResManager.loadKDString("当前“权限控制类型”被“数据规则方案”所引用。数据规则方案的编码：%s。", "PermCtrltypeListPlugin_1",
                            "bos-permission-formplugin", numberSetStr));
                }

                // The delete is cancelled only when every selected row was filtered out; otherwise
                // it goes ahead with the rows left.
                if (null == listSelectedData || listSelectedData.isEmpty()) {
                    args.setCancel(true);
                }
            }
        }
    }
}
