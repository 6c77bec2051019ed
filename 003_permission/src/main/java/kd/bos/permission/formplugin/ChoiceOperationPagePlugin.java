/*
 * A popup that lists the operations of one entity and returns the one the user picks. The entity
 * comes from the "paramBizObjectId" custom parameter, decoded from a tree node id, and falls back
 * to "bos_billtpl". The list is filled when new data is created and leaves out "submitandnew". OK
 * or a double-click returns the current row's code, name and type; Cancel returns only a cancel
 * marker. Either way the popup closes afterwards.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * 点选按钮编码对应操作编码后关闭弹窗，弹窗上的数据只是给用户展示使用
 */

public class ChoiceOperationPagePlugin extends AbstractFormPlugin {

    /**
     * Set in initialize before any data is created, so refreshList can rely on it.
     */
    private String entityNum = null;

    @Override
    public void initialize() {

        entityNum = (String)this.getView().getFormShowParameter().getCustomParam("paramBizObjectId");
        if (StringUtils.isNotEmpty(entityNum)) {

            entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(entityNum);
        } else {

            entityNum = "bos_billtpl";
        }

        // The OK button and a row double-click share one path, returnData(true); Cancel takes
        // returnData(false).
        Button saveButton = this.getControl("btnok");
        saveButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {

                returnData(true);
            }

        });

        Button cancelButton = this.getControl("btncancel");
        cancelButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {

                returnData(false);
            }

        });

        EntryGrid operationList = this.getControl("operation_list");

        // addRowClickListener 弹窗支持双击
        operationList.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {

                returnData(true);
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        this.refreshList("operation_list");
    }

    /**
     * 获取排除的操作编码集合
     * 
     * @return 排除的操作编码集合
     */
    private Set<String> getExcludeOperations() {

        // Operation codes left out of the list.
        Set<String> excludeOperations = new HashSet<String>();
        excludeOperations.add("submitandnew");
        return excludeOperations;
    }

    /**
     * 重新刷新列表数据
     *
     * @param listOperationList listOperationList
     */
    private void refreshList(String listOperationList) {

        // Existing rows are deleted before the empty check, so calling this again never duplicates
        // rows, and an empty operation list leaves the grid empty.
        List<Map<String, String>> opInfoList = OperationHelper.getOpInfoList(this.entityNum);
        this.getModel().deleteEntryData("operation_list");
        int opInfoListSize = opInfoList.size();
        if (opInfoList.isEmpty()) {

            return;
        }
        // 展示列表
        Set<String> excludeOperations = this.getExcludeOperations();
        for (int i = 0; i < opInfoListSize; i++) {

            Map<String, String> opInfo = opInfoList.get(i);
            String operationCode = opInfo.get("operation_code");
            if (excludeOperations.contains(operationCode)) {

                continue;
            }
            int newRowIndex = this.getModel().createNewEntryRow("operation_list");
            // Each new row becomes the current row, so after the loop the last listed operation is
            // current. OK then returns that row if the user clicked no other.
            this.getModel().setEntryCurrentRowIndex("operation_list", newRowIndex);

            this.getModel().setValue("operation_code", opInfo.get("operation_code"), newRowIndex);
            this.getModel().setValue("operation_name", opInfo.get("operation_name"), newRowIndex);
            this.getModel().setValue("operation_type", opInfo.get("operation_type"), newRowIndex);
        }
    }

    /**
     * 关闭弹窗返回数据：按钮点选结果
     *
     * @param save 是否确认选择
     */
    private void returnData(boolean save) {

        // The "returnDataResult" marker tells the parent whether a selection was confirmed. Only a
        // confirmed choice adds "returnDataSelectedOperationInfo".
        Map<String, Object> returnData = new HashMap<String, Object>();
        // 是否选中并且点击了确定。选中并点击确定了就会返回打开当前窗口的窗口
        returnData.put("returnDataResult", save ? "returnDataSave" : "returnDataCancel");
        if (save) {

            IDataModel iDataModel = this.getModel();

            // The choice is read from the grid's current row, not from any selection state.
            int currentOperationListIndex = iDataModel.getEntryCurrentRowIndex("operation_list");

            String operationKey = (String)this.getModel().getValue("operation_code", currentOperationListIndex);
            String operationName = (String)this.getModel().getValue("operation_name", currentOperationListIndex);
            String operationType = (String)this.getModel().getValue("operation_type", currentOperationListIndex);

            Map<String, String> operationInfo = new HashMap<String, String>();
            operationInfo.put("infoOperationKey", operationKey);
            operationInfo.put("infoOperationName", operationName);
            operationInfo.put("infoOperationType", operationType);
            returnData.put("returnDataSelectedOperationInfo", operationInfo);
        }
        // 返回数据关闭
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
